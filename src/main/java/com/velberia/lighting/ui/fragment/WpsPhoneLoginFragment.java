/*
 * Hosts a web login page in a WebView and turns the page's JavaScript callbacks into a native
 * sign-in. Page scripts reach a bridge object named qing, whose methods are gated by a flag
 * recomputed as each page starts loading and are then forwarded to an inner callback
 * implementation. A direct login passes the page's data to parseCallbackJson, which on a
 * background thread gets a session, logs in to the app's service, fetches the user profile and
 * finishes the host activity. The WeChat path first trades the authorization code given to
 * weChatLogin for a third-party session kept in mWpsSession. Failures dismiss the progress dialog
 * and show a toast, and some also close the activity.
 */
package com.velberia.lighting.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.model.login.LoginInfo;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.WeChatGetAccessTokenRes;
import com.velberia.lighting.sync.WpsAccountService;
import com.velberia.lighting.sync.WpsSessionIdResult;
import com.velberia.lighting.sync.WpsUserInfo;
import com.velberia.lighting.utils.ActivityHelper;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.Utility;
import com.velberia.lighting.utils.WpsAccountUtils;
import com.velberia.logger.LogUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment with a login WebView and two tabs, phone login and account login, each loading its own
 * URL from getLoginUrl.
 */
public class WpsPhoneLoginFragment extends Fragment {
	private WebView mWebView;
	public final String TAG = "WpsPhoneLoginFragment";
	private IWXAPI weChatApi;
	/**
	 * Session from the WeChat path; parseCallbackJson reuses it when it is set and not a first
	 * login, and otherwise requests a new session from the page data.
	 */
	private WpsSessionIdResult mWpsSession;
	private View rootView;
	/**
	 * Set to true only by the page's registSuccess callback; after that, back presses go to the
	 * page's appJs_back script instead of closing the screen.
	 */
	private boolean isLoginPage = false;
	/**
	 * Set as each page starts loading; the bridge methods do nothing while a page of another host
	 * or scheme is shown. Read on the bridge's thread.
	 */
	private volatile boolean mBridgeAllowed = true;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_wps_login, null);
		mWebView = (WebView) rootView.findViewById(R.id.webView);
		mWebView = initWebView(mWebView);
		mWebView.setWebViewClient(new WebViewClient() {

			// Every navigation is loaded in this same WebView, so onPageStarted recomputes the
			// bridge flag for each new URL.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Only an https page of the login host may use the "qing" bridge.
				Uri uri = Uri.parse(url);
				// The check compares against the host of the login URL, so both tabs' pages under
				// login.example pass; an http page on that host, about:blank (scheme "about") or
				// any other host clears the flag.
				mBridgeAllowed = "https".equalsIgnoreCase(uri.getScheme())
						&& TextUtils.equals(uri.getHost(), Uri.parse(getLoginUrl(true)).getHost());
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// A certificate error cancels the load rather than proceeding, so the page is not
				// shown over that connection.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The blank page that cleanCache loads leaves the progress dialog up; any other
				// finished page dismisses it.
				if (!url.equalsIgnoreCase("about:blank")) {
					CommonUtil.dismissDidlogUiThread();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A failed load also dismisses the dialog shown below, so the spinner does not
				// stay over an error page.
				CommonUtil.dismissDidlogUiThread();
			}
		});

		mWebView.requestFocus();
		mWebView.loadUrl(getLoginUrl(true));
		// The callback implementation is wrapped in the bridge so that every entry point checks
		// mBridgeAllowed before any app code runs.
		mWebView.addJavascriptInterface(new QingLoginJSInterface(new QingLoginJSCallbackImpl()), "qing");

		// The dialog shown here is dismissed by onPageFinished or onReceivedError of the first
		// page.
		ActivityHelper.showProgressDialog(getActivity(), null, true);

		View backView = rootView.findViewById(R.id.back);
		View title = rootView.findViewById(R.id.login_title);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Once the page has reported registSuccess, the title and back views hand control
				// to the page script; before that they close the screen.
				if (isLoginPage) {
					mWebView.loadUrl("javascript:window.appJs_back()");
				} else {
					back(mWebView);
				}
			}
		};

		backView.setOnClickListener(listener);
		title.setOnClickListener(listener);

		final View phoneLogin = rootView.findViewById(R.id.phone_login);
		final View wpsLogin = rootView.findViewById(R.id.wps_login);

		// The phone tab starts selected to match the initial load of getLoginUrl(true).
		phoneLogin.setSelected(true);
		wpsLogin.setSelected(false);

		phoneLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the tab that is already selected does nothing, so the page is not
				// reloaded and no second dialog is shown.
				if (!phoneLogin.isSelected()) {
					phoneLogin.setSelected(true);
					wpsLogin.setSelected(false);
					mWebView.loadUrl(getLoginUrl(true));
					ActivityHelper.showProgressDialog(getActivity(), null, true);
				}
			}
		});

		wpsLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!wpsLogin.isSelected()) {
					phoneLogin.setSelected(false);
					wpsLogin.setSelected(true);
					mWebView.loadUrl(getLoginUrl(false));
					ActivityHelper.showProgressDialog(getActivity(), null, true);
				}
			}
		});

		// The WeChat API object created and registered here is used later by
		// startWeChatLoginInterface and checkAppInstall.
		weChatApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
		weChatApi.registerApp("YOUR_WECHAT_APP_ID");

		return rootView;
	}

	/**
	 * Hides the keyboard, then finishes the host activity if the fragment is still attached; the
	 * error and completion paths below also call it.
	 */
	public void back(View view) {
		CommonUtil.hideKeyboard(view);
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/**
	 * Builds the base URL for the chosen tab plus the appid, device=mobile and isandroidapp=true
	 * query parameters; onPageStarted also uses its host to decide whether the bridge is allowed.
	 */
	private String getLoginUrl(boolean isPhoneLogin) {
		StringBuffer sb = new StringBuffer();

		if (isPhoneLogin) {
			sb.append("https://login.example/phonelogin");
		} else {
			sb.append("https://login.example/mobile/login");
		}

		sb.append("?");
		sb.append("appid").append("=").append("YOUR_APP_ID");
		sb.append("&device=mobile&isandroidapp=true");
		return sb.toString();
	}

	/**
	 * Returns true only when the back press was sent to the page script; false leaves it to the
	 * caller.
	 */
	public boolean onBackPress() {
		boolean result = false;
		if (isLoginPage) {
			mWebView.loadUrl("javascript:window.appJs_back()");
			result = true;
		}
		return result;
	}

	/**
	 * Prepares the WebView: no saved passwords, no cache so each load comes from the network,
	 * JavaScript on, and a fixed text scale.
	 */
	public WebView initWebView(WebView webview) {
		webview.setHorizontalScrollBarEnabled(false);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Focus is requested on touch down and up so the page's input fields can take the
		// keyboard; returning false still lets the WebView handle the touch.
		webview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if(!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		WebSettings setting = webview.getSettings();
		setting.setSavePassword(false);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);

		// setTextZoom exists only from API 14, so API 13 and below fall back to the older
		// setTextSize.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			setting.setTextSize(WebSettings.TextSize.NORMAL);
		} else {
			setting.setTextZoom(100);
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
			webview.setInitialScale(150);
		}

		return webview;
	}

	/**
	 * Takes the WeChat authorization result from the bundle's code entry, trades it for an access
	 * token, then uses that token and unionid to request a third-party session.
	 */
	public void weChatLogin(Bundle data) {
		ActivityHelper.showProgressDialog(getActivity(), null, false);
		String code = data.getString("code");
		data.getString("state");

		WpsAccountService wpsService = WpsAccountService.getInstance(getActivity());

		Map<String, Object> options = new HashMap<String, Object>();

		wpsService.getWeChatAccessToken(CommonUtil.buildHttpCommonParameters(getActivity(), options), code, new Callback<Result<WeChatGetAccessTokenRes>>() {

			@Override
			public void success(Result<WeChatGetAccessTokenRes> result, Response response) {
				// A missing body or missing data counts as a failed login.
				if (result == null || result.getData() == null) {
					showErrorMessage(R.string.login_error);
					return;
				}

				WeChatGetAccessTokenRes accessTokenRes = result.getData();
				Map<String, Object> map = CommonUtil.buildWpsThirdPartyLoginParameters("wechat", accessTokenRes.accessToken, accessTokenRes.unionid);
				WpsAccountUtils.getThirdPartyLoginSessionId(getActivity(), map, new WpsAccountUtils.WpsCallBack() {

					@Override
					public void onSuccess(String response) {
						if (TextUtils.isEmpty(response)) {
							showErrorMessage(R.string.login_error);
						} else {
							mWpsSession = CommonUtil.buildWpsSessionResult(response);

							// The session is accepted only when its result field equals "ok",
							// ignoring case.
							if (mWpsSession == null || TextUtils.isEmpty(mWpsSession.result) || !mWpsSession.result.equalsIgnoreCase("ok")) {
								showErrorMessage(R.string.login_error);
							} else {
								if (mWpsSession.firstlogin) {
									// WebView calls must run on the UI thread, so the page call is
									// posted to the main handler.
									Utility.getMainThreadHandler().post(new Runnable() {

										@Override
										public void run() {
											if (!TextUtils.isEmpty(mWpsSession.token)) {
												// On a first login the page gets the session token
												// and creates the account, and the flow continues
												// from the page's later callbacks.
												mWebView.loadUrl("javascript:window.appJs_createTPAccount('" + mWpsSession.token + "')");
											} else {
												showErrorMessage(R.string.login_error);
											}
											// Cleared so that a later parseCallbackJson, started
											// by the page's loginCallback, requests a fresh
											// session from the page data instead of reusing this
											// one.
											mWpsSession = null;
										}
									});
								} else {
									// Data is null because mWpsSession is set and not a first
									// login, so parseCallbackJson reuses that session and never
									// reads data.
									parseCallbackJson(getActivity(), null);
								}
							}
						}
					}

					@Override
					public void onFailed(String response) {
						mWpsSession = null;
						showErrorMessage(R.string.login_error);
					}
				});
			}

			@Override
			public void failure(RetrofitError error) {
				showErrorMessage(R.string.login_error);
			}
		});
	}

	/**
	 * Asks the WeChat app for user-info authorization; weChatLogin reads the resulting code from a
	 * bundle under the key code.
	 */
	private void startWeChatLoginInterface() {
		SendAuth.Req wechatReq = new SendAuth.Req();
		wechatReq.scope = "snsapi_userinfo";
		wechatReq.state = "lighting";
		weChatApi.sendReq(wechatReq);
	}

	/**
	 * Sets the root view height to screen height minus status bar minus the action bar dimension,
	 * in pixels; for example 1920 − 75 − 144 = 1701. It is posted because registSuccess arrives on
	 * the bridge thread.
	 */
	private void resetHeight() {
		Utility.getMainThreadHandler().post(new Runnable() {

			@Override
			public void run() {
				int screenHeigh = CommonUtil.getScreenHeight(getActivity()) - CommonUtil.getStatusBarHeight(getActivity());
				screenHeigh = (int) (screenHeigh - getResources().getDimension(R.dimen.login_action_bar_height));
				rootView.getLayoutParams().height = screenHeigh;
				rootView.requestLayout();
			}
		});
	}

	/**
	 * Stops loading and clears form data, history, SSL choices, find matches and all cookies, then
	 * shows about:blank, which onPageFinished ignores; the cookie sync manager is created first
	 * because older platforms need it before CookieManager.
	 */
	public void cleanCache(WebView webview) {

		if (webview != null) {
			webview.stopLoading();
			webview.clearFormData();
			webview.clearHistory();
			webview.clearSslPreferences();
			webview.clearMatches();
			CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager != null)
				cookieManager.removeAllCookie();
			webview.loadUrl("about:blank");

		}
	}

	/**
	 * The five actions the page can ask for; the bridge class checks the host flag and this
	 * interface holds the behavior.
	 */
	private interface QingLoginJSCallback {
		public void loginCallback(String data);

		public void openBrowser(String href);

		public void registSuccess();

		public void oauthLogin(String data);

		public void checkAppInstall();
	}

	/**
	 * Runs on the WebView's bridge thread, not the UI thread, so each WebView call here is posted
	 * to the main handler.
	 */
	private class QingLoginJSCallbackImpl implements QingLoginJSCallback {

		@Override
		public void loginCallback(String data) {
			// The dialog stays up through the network steps of parseCallbackJson, whose success
			// and failure paths dismiss it.
			ActivityHelper.showProgressDialog(WpsPhoneLoginFragment.this.getActivity(), null, false);
			parseCallbackJson(getActivity(), data);
		}

		@Override
		public void openBrowser(String href) {
			// Opens the link outside the app through an ACTION_VIEW intent.
			Uri uri = Uri.parse(href);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}

		@Override
		public void registSuccess() {
			isLoginPage = true;
			CommonUtil.hideKeyboard(mWebView);
			resetHeight();
		}

		@Override
		public void oauthLogin(String data) {
			// Empty data is ignored. {"type":"wechat"} starts the WeChat request, any other type
			// sends the page to its website OAuth script, and JSON without a type throws, which
			// dismisses the dialog.
			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject json = new JSONObject(data);
					String type = json.getString("type");
					ActivityHelper.showProgressDialog(getActivity(), null, true);
					if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("wechat")) {
						startWeChatLoginInterface();
					} else {
						Utility.getMainThreadHandler().post(new Runnable() {

							@Override
							public void run() {
								mWebView.loadUrl("javascript:window.appJs_goWebsiteOauthLogin()");
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					CommonUtil.dismissDidlogUiThread();
				}
			}
		}

		@Override
		public void checkAppInstall() {
			// WeChat counts only when installed and supporting the API; if not, the page is told
			// to close its WeChat option, and if it is, nothing is sent back.
			boolean isInstallWeChat = weChatApi.isWXAppInstalled() && weChatApi.isWXAppSupportAPI();
			if (!isInstallWeChat) {
				Utility.getMainThreadHandler().post(new Runnable() {

					@Override
					public void run() {
						mWebView.loadUrl("javascript:window.appJs_closeTPLogin('wechat')");
					}
				});
			}
		}
	}

	/**
	 * Bridge object exposed to page scripts. Each method returns without effect while the shown
	 * page is not an https page of the login host.
	 */
	private class QingLoginJSInterface {
		QingLoginJSCallback callback;

		public QingLoginJSInterface() {

		}

		public QingLoginJSInterface(QingLoginJSCallback callback) {
			this.callback = callback;
		}

		/**
		 * 回调，登录成功后调用
		 * 
		 * @param data
		 *            登录回调数据
		 */
		@JavascriptInterface
		public void loginCallback(String data) {
			// Blocked calls are dropped silently, with no reply to the page.
			if (!mBridgeAllowed) {
				return;
			}
			callback.loginCallback(data);
		}

		/**
		 * 打开手机上的浏览器
		 */
		@JavascriptInterface
		public void openBrowser(String href) {
			if (!mBridgeAllowed) {
				return;
			}
			callback.openBrowser(href);
		}

		/**
		 * 回调，注册成功，重设页面高度
		 */
		@JavascriptInterface
		public void registSuccess() {
			if (!mBridgeAllowed) {
				return;
			}
			callback.registSuccess();
		}

		/**
		 * 回调，当前需要进行第三方登录
		 */
		@JavascriptInterface
		public void oauthLogin(String data) {
			if (!mBridgeAllowed) {
				return;
			}
			callback.oauthLogin(data);
		}

		/**
		 * 回调，请求客户端是否安装微信
		 */
		@JavascriptInterface
		public void checkAppInstall() {
			if (!mBridgeAllowed) {
				return;
			}
			callback.checkAppInstall();
		}
	}

	/**
	 * Runs on a thread named getWpsUserFromServer because getSessionId returns its session
	 * directly. The chain is: session, then loginWithWpsAccount, then saved login info, then
	 * getUserInfo, then saved profile, then updateWpsUserInfo, and finally the activity closes.
	 */
	public void parseCallbackJson(final Activity activity, final String data) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					WpsSessionIdResult mSession = null;
					// A null mWpsSession (direct login) or a first-login session means the session
					// comes from the page data; otherwise the stored WeChat session is used.
					if (mWpsSession == null || mWpsSession.firstlogin) {
						mSession = WpsAccountUtils.getSessionId(getActivity(), data);
					} else {
						mSession = mWpsSession;
					}

					if (mSession == null) {
						showErrorMessage(R.string.login_error);
					} else {
						final WpsSessionIdResult result = mSession;
						UserService userService = UserService.getInstance(getActivity());
		                // The stored current-user token is sent along with the common request
		                // parameters.
		                String token = userService.getCurrentUserToken();
		                Map<String, Object> options = new HashMap<String, Object>();
		                options.put("token", token);
		                CommonUtil.buildHttpCommonParameters(getActivity(), options);
		                userService.loginWithWpsAccount(options, result.getWps_sid(), new Callback<Result<LoginInfo>>() {

		                    @Override
		                    public void success(Result<LoginInfo> loginInfoResult, Response response) {
		                        LoginInfo loginInfo = loginInfoResult.getData();
		                        if (loginInfo == null) {
		                            LogUtils.w(TAG, "login in failed");
		                            // Codes are mapped in order: 20003 gives invalid_user, 20008
		                            // gives invalid_verify_code, then the server's reason (whose
		                            // overload also finishes the activity), and otherwise a
		                            // generic error.
		                            if(loginInfoResult.getCode().intValue() == 20003) {
		                            	showErrorMessage(R.string.invalid_user);
		                            } else if (loginInfoResult.getCode().intValue() == 20008) {
		                            	showErrorMessage(R.string.invalid_verify_code);
		                            } else if (!TextUtils.isEmpty(loginInfoResult.getReason())) {
		                            	showErrorMessage(loginInfoResult.getReason());
		                            } else {
		                            	showErrorMessage(R.string.login_error);
		                            }
		                        } else if (getActivity() == null) {
		                            CommonUtil.dismissDidlogUiThread();
		                        } else {
		                            // The latest user is recorded before the profile fetch;
		                            // showErrorMessageAndSetUserNull resets it to null if a later
		                            // step fails.
		                            MailPrefs.get(getActivity()).setLastestUser(loginInfo.getUserId());
		                            loginInfo.setWpsId(result.getUserid());
		                            loginInfo.setWpsSid(result.getWps_sid());

		                            UserService.getInstance(getActivity().getApplicationContext()).saveLoginInfo(loginInfoResult);
		                            if (getActivity() != null) {
		                                Map<String, Object> options = new HashMap<String, Object>();
		                                options.put("token", loginInfo.getToken());
		                                options.put("user_id", String.valueOf(loginInfo.getUserId()));
		                                CommonUtil.buildHttpCommonParameters(getActivity(), options);
		                                UserService.getInstance(getActivity().getApplicationContext())
		                                        .getUserInfo(options, new Callback<Result<UserInfo>>() {
		                                            @Override
		                                            public void success(Result<UserInfo> getUserInfoResult, Response response) {
		                                                // The profile reply is checked in order: activity
		                                                // gone or finishing, null result, non-OK code (also
		                                                // passed to doError), then null data; each check
		                                                // clears the user and closes the screen.
		                                                if (getActivity() == null || getActivity().isFinishing()) {
		                                                    LogUtils.w(TAG, "Invalid activity while login in!");
		                                                    showErrorMessageAndSetUserNull(R.string.login_error);
		                                                } else if (getUserInfoResult == null) {
		                                        			LogUtils.e(TAG, "update user error!");
		                                                    showErrorMessageAndSetUserNull(R.string.login_error);
		                                                } else if (getUserInfoResult.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
		                                        			LogUtils.e(TAG, "update user error: " + getUserInfoResult);
		                                                    showErrorMessageAndSetUserNull(R.string.login_error);
		                                                    CommonUtil.doError(getActivity().getApplication(), loginInfo.getUserId(), getUserInfoResult.getCode());
		                                                } else {
		                                                    UserInfo userInfo = getUserInfoResult.getData();
		                                                    if (userInfo == null) {
		                                                        showErrorMessageAndSetUserNull(R.string.login_error);
		                                                        LogUtils.w(TAG, "Can't get user profile from server");
		                                                    } else {
		                                                        userInfo.setWpsUserId(result.getUserid());
		                                                        userInfo.setWpsSessionId(result.getWps_sid());
		                                						UserService.getInstance(getActivity().getApplicationContext()).saveUserInfo(getUserInfoResult);
		                                						// After the profile is saved, bind info is posted
		                                						// and the account user info is updated; only that
		                                						// update's onSuccess ends the login normally.
		                                						HttpHelper.postBindInfo(getActivity().getApplicationContext());
		                                                    	CommonUtil.updateWpsUserInfo(getActivity(), userInfo.getWpsUserId(), userInfo.getUserId(), new CommonUtil.GetUserCallBack() {

		                                            				@Override
		                                            				public void onSuccess(WpsUserInfo wpsUserInfo) {
		                                            					CommonUtil.dismissDidlogUiThread();
		                                            					if (getActivity() == null) {
		                                            						return;
		                                            					}
		                                            					// Any pending radar users are added as friends
		                                            					// before the screen closes.
		                                            					List<Long> radarList = CommonUtil.getRadarUsers();
		                                            					if (radarList.size() > 0) {
		                                            						CommonUtil.addRadarFriends(getActivity(), radarList);
		                                            					}

		                                            					// 登录完成之后，退出本活动
		                                            					getActivity().finish();
		                                            				    back(mWebView);
		                                            				}

		                                            				@Override
		                                            				public void onFalied() {
		                                            					CommonUtil.dismissDidlogUiThread();
		                                            					showErrorMessage(R.string.login_error);
		                                            					back(mWebView);
		                                            				}
		                                            			});
		                                                    }
		                                                }
		                                            }

		                                            @Override
		                                            public void failure(RetrofitError error) {
		                                                LogUtils.w(TAG, "Get user info failed: " + error.getMessage());
		                                                CommonUtil.dismissDidlogUiThread();
		                                                showErrorMessageAndSetUserNull(R.string.login_error);
		                                            }
		                                        });
		                                // This runs right after getUserInfo is issued, not after
		                                // it replies; on a first login it switches the task user,
		                                // starts the phone book import and clears the flag.
		                                if (getActivity() != null && ToDoSharedPreference.getInstance(getActivity()).getFirstLogin()) {
		                                    Task.switchUser(getActivity(), String.valueOf(loginInfo.getUserId()), null);
		                                    CommonUtil.startImportPhoneBook(getActivity());
		                                    ToDoSharedPreference.getInstance(getActivity()).setFirstLogin(false);
		                                }
		                                // The login event uses the latest user server ID recorded
		                                // above.
		                                KSOStat.onEventHappened("LIGHTING_BASIC_LOG_IN", MailPrefs.get(getActivity()).getLatestUserServerID());
		                            }
		                        }
		                    }

		                    // A failed login request shows the error and closes the screen.
		                    @Override
		                    public void failure(RetrofitError error) {
		                        error.printStackTrace();
		                        Utility.showToast(activity, R.string.login_error);
		                        CommonUtil.dismissDidlogUiThread();
		                        back(mWebView);
		                    }
		                });
					}
				} catch (Exception e) {
					Utility.showToast(activity, R.string.login_error);
					CommonUtil.dismissDidlogUiThread();
					e.printStackTrace();

					back(mWebView);
				}
			}
		}, "getWpsUserFromServer").start();
	}

	/**
	 * Also clears the latest user recorded after the login call, then closes the screen.
	 */
	private void showErrorMessageAndSetUserNull(int stringId) {
		showErrorMessage(stringId);
		MailPrefs.get(getActivity()).setLastestUser(null);
		back(mWebView);
	}

	/**
	 * Leaves the activity open unless the caller follows with back; it clears the first-login flag
	 * so an abandoned login does not trigger the first-login import later.
	 */
	private void showErrorMessage(int stringId) {
		CommonUtil.dismissDidlogUiThread();
		if (getActivity() != null) {
			Utility.showToast(getActivity(), stringId);
			ToDoSharedPreference.getInstance(getActivity()).setFirstLogin(false);
		}
	}

	/**
	 * Unlike the resource overload, this one also finishes the activity after showing the server's
	 * message.
	 */
	private void showErrorMessage(String errorMessage) {
		CommonUtil.dismissDidlogUiThread();
		if (getActivity() != null) {
			Utility.showToast(getActivity(), errorMessage);
			getActivity().finish();
			ToDoSharedPreference.getInstance(getActivity()).setFirstLogin(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}
}
