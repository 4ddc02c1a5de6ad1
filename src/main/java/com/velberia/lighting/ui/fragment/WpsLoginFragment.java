/*
 * Logs the user in through a web page and turns the page's result into an app login. A WebView
 * loads the login URL, and the page's script calls loginCallback on the "qing" bridge, which hands
 * the data to parseCallbackJson. On a new thread, that method exchanges the data for a session,
 * logs in to the user service with the session id and saves the login. It then fetches and saves
 * the user profile and finishes the activity once the profile has both a nickname and an avatar. A
 * progress dialog is shown while the page loads and again while the callback is handled, and later
 * steps dismiss it through CommonUtil.dismissDidlogUiThread.
 */
package com.velberia.lighting.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.velberia.lighting.sync.WpsSessionIdResult;
import com.velberia.lighting.utils.ActivityHelper;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.ToDoSharedPreference;
import com.velberia.lighting.utils.Utility;
import com.velberia.lighting.utils.WpsAccountUtils;
import com.velberia.logger.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WpsLoginFragment extends Fragment {

    /**
     * These four values are joined by getLoginUrl to form the page address.
     */
    public static final String MOBILE_LOGIN_URL = "https://account.login.example/mobile/login";
    public static final String LOGIN_APP_ID = "YOUR_APP_ID";
    public static final String LOGIN_APP_ID_KEY = "appid";
    public static final String LOGIN_PARAM = "&device=mobile&isandroidapp=true";
    private static final String TAG = "WpsLoginFragment";
    public static final String BLANK_URL = "about:blank";
    /**
     * Applied by initWebView only on SDK levels at or below the two thresholds below.
     */
    public static final int INITIAL_SCALE = 150;
    public static final int TEXT_ZOOM = 100;
    public static final int HONEYCOMB_SDK = 13;
    public static final int GINGERBREAD_SDK = 9;
    private WebView mWebView;
    private LoginFragment.LoginCallback mLoginCallback;
    private Fragment mCurrentFragment;
    /**
     * Set as each page starts loading; loginCallback does nothing while a page of another host or
     * scheme is shown. Read on the bridge's thread.
     */
    private volatile boolean mBridgeAllowed = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater
                .inflate(R.layout.activity_wps_login, null);

        this.mWebView = (WebView) view.findViewById(R.id.webView);
        // initWebView configures the WebView it is given and returns that same instance.
        this.mWebView = initWebView(mWebView);
        this.mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens in this same WebView; returning true tells the WebView the app
                // has handled the URL.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only an https page of the login host may use the "qing" bridge.
                Uri uri = Uri.parse(url);
                mBridgeAllowed = "https".equalsIgnoreCase(uri.getScheme())
                        && Uri.parse(MOBILE_LOGIN_URL).getHost().equalsIgnoreCase(uri.getHost());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error instead of going on.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page closes the progress dialog, and a load error below does the
                // same.
                CommonUtil.dismissDidlogUiThread();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                CommonUtil.dismissDidlogUiThread();
            }
        });
        mWebView.requestFocus();
        mWebView.loadUrl(getLoginUrl());
        mWebView.addJavascriptInterface(new QingLoginJSInterface(
                        new QingLoginJSCallbackImpl()),
                "qing");
        // Shown here and closed when the first page finishes or fails.
        ActivityHelper.showProgressDialog(getActivity(), null, true);

        View backView = view.findViewById(R.id.back_layout);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideKeyboard(v);
                // Pops one entry if the back stack has any; with an empty stack the click only
                // hides the keyboard.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate();
                }
            }
        });

        return view;
    }

    /**
     * Finishes the host activity only while the fragment is attached.
     */
    public void back(View v) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private String getLoginUrl() {
        StringBuffer sb = new StringBuffer();
        sb.append(MOBILE_LOGIN_URL);
        sb.append("?");
        sb.append(LOGIN_APP_ID_KEY).append("=").append(LOGIN_APP_ID);
        sb.append(LOGIN_PARAM);
        return sb.toString();
    }

    /**
     * Stops loading, clears form data, history, SSL choices and find matches, removes all cookies
     * and loads a blank page; a null WebView is ignored. The CookieSyncManager instance is created
     * before CookieManager is used.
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
            webview.loadUrl(BLANK_URL);
        }
    }

    public WebView initWebView(WebView webView) {
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Gives the WebView focus on touch down or up if it lacks it; returning false leaves the
        // event to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        final WebSettings setting = webView.getSettings();
        setting.setDomStorageEnabled(true);
        setting.setSavePassword(false);
        setting.setJavaScriptEnabled(true);
        setting.setSaveFormData(true);
        setting.setAllowFileAccess(true);

        // Older SDK levels set a text size, and newer ones set text zoom to 100 percent, since
        // setTextZoom exists only from API level 14.
        if (Build.VERSION.SDK_INT <= HONEYCOMB_SDK) {
            setting.setTextSize(WebSettings.TextSize.NORMAL);
        } else {
            setting.setTextZoom(TEXT_ZOOM);
        }

        setting.setDatabaseEnabled(true);

        if (Build.VERSION.SDK_INT <= GINGERBREAD_SDK) {
            webView.setInitialScale(INITIAL_SCALE);
        }

        return webView;
    }

    /**
     * Receives the page's result from the bridge, shows the progress dialog again, and starts the
     * login work.
     */
    private class QingLoginJSCallbackImpl implements QingLoginJSCallback {
        @Override
        public void callback(String data) {
            ActivityHelper.showProgressDialog(getActivity(), null, false);
            parseCallbackJson(getActivity(), data);
        }
    }

    /**
     * Runs the network work on a thread named "getWpsUserFromServer". Any exception thrown inside
     * it ends in the catch block below with a login_error toast.
     */
    public void parseCallbackJson(final Activity loginActivity, final String data) {
        new Thread(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               // A null session means the page data gave no session, so
                               // login_error is shown and nothing is sent.
                               final WpsSessionIdResult session = WpsAccountUtils.getSessionId(getActivity(), data);
                               if (session == null) {
                                   showErrorMessage(R.string.login_error);
                               } else {
                                   final UserService userService = UserService.getInstance(getActivity());
                                   // The service's current token is sent together with the new
                                   // session id, and common HTTP parameters are added to the same
                                   // map.
                                   String token = userService.getCurrentUserToken();
                                   Map<String, Object> params = new HashMap<>();
                                   params.put("token", token);
                                   CommonUtil.buildHttpCommonParameters(getActivity(), params);
                                   userService.loginWithWpsAccount(params, session.wps_sid, new Callback<Result<LoginInfo>>() {
                                       @Override
                                       public void success(Result<LoginInfo> loginInfoResult, Response response) {
                                           final LoginInfo loginInfo = loginInfoResult.getData();
                                           // Without login data, code 20003 and code 20008 map to
                                           // their own messages, and any other code shows the
                                           // server reason. If there is no reason either,
                                           // login_error is shown.
                                           if (loginInfo == null) {
                                               LogUtils.w(TAG, "login in failed");
                                               if (loginInfoResult.getCode().intValue() == 20003) {
                                                   showErrorMessage(R.string.invalid_user);
                                               } else if (loginInfoResult.getCode().intValue() == 20008) {
                                                   showErrorMessage(R.string.invalid_verify_code);
                                               } else if (!TextUtils.isEmpty(loginInfoResult.getReason())) {
                                                   showErrorMessage(loginInfoResult.getReason());
                                               } else {
                                                   showErrorMessage(R.string.login_error);
                                               }
                                           } else {
                                               // The user id is stored as the latest user before
                                               // the profile is fetched, so the stat event below
                                               // records this new id.
                                               MailPrefs.get(loginActivity).setLastestUser(loginInfo.getUserId());
                                               UserService.getInstance(loginActivity.getApplicationContext()).saveLoginInfo(loginInfoResult);
                                               // The profile request and first-login steps run only
                                               // while the fragment is still attached.
                                               if (getActivity() != null) {

                                                   Map<String, Object> params = new HashMap<>();
                                                   params.put("token", loginInfo.getToken());
                                                   params.put("user_id", String.valueOf(loginInfo.getUserId()));
                                                   CommonUtil.buildHttpCommonParameters(getActivity(), params);
                                                   UserService.getInstance(getActivity().getApplicationContext()).getUserInfo(params,
                                                           new Callback<Result<UserInfo>>() {
                                                               @Override
                                                               public void success(Result<UserInfo> data, Response response) {
                                                                   // If the activity is gone or finishing, the response
                                                                   // is only logged.
                                                                   if (getActivity() == null || getActivity().isFinishing()) {
                                                                       LogUtils.w(TAG, "Invalid activity while login in!");
                                                                   } else {
                                                                       if (data == null) {
                                                                           LogUtils.e(TAG, "update user error!");
                                                                           CommonUtil.dismissDidlogUiThread();
                                                                       } else if (data.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
                                                                           LogUtils.e(TAG, "update user error: " + data);
                                                                           CommonUtil.doError(getActivity().getApplication(), loginInfo.getUserId(), data.getCode());
                                                                           CommonUtil.dismissDidlogUiThread();
                                                                       } else {
                                                                           UserInfo userInfo = data.getData();
                                                                           if (userInfo == null) {
                                                                               LogUtils.w(TAG, "Can't get user profile from server");
                                                                               CommonUtil.dismissDidlogUiThread();
                                                                           } else {
                                                                               // The session's user id and session id are copied
                                                                               // into the profile before it is saved, so the stored
                                                                               // profile carries both.
                                                                               userInfo.setWpsUserId(session.getUserid());
                                                                               userInfo.setWpsSessionId(session.getWps_sid());
                                                                               UserService.getInstance(getActivity().getApplicationContext()).saveUserInfo(data);
                                                                               HttpHelper.postBindInfo(getActivity().getApplicationContext());
                                                                               CommonUtil.updateWpsUserInfo(getActivity(), userInfo.getWpsUserId(), userInfo.getUserId(), null);
                                                                               CommonUtil.dismissDidlogUiThread();
                                                                               // The activity finishes only when both the nickname
                                                                               // and the avatar are non-empty; otherwise the screen
                                                                               // stays open after the dialog is dismissed.
                                                                               if(!TextUtils.isEmpty(userInfo.getNickname())
                                                                                       && !TextUtils.isEmpty(userInfo.getAvatar())
                                                                                       ){
                                                                                   List<Long> radarUids=CommonUtil.getRadarUsers();
                                                                                   // Radar friends are added only when the list has at
                                                                                   // least one id.
                                                                                   if(radarUids.size()>0){
                                                                                       CommonUtil.addRadarFriends(getActivity(), radarUids);
                                                                                   }
                                                                                   getActivity().finish();
                                                                               }
                                                                           }
                                                                       }
                                                                   }
                                                               }

                                                               @Override
                                                               public void failure(RetrofitError error) {
                                                                   LogUtils.w(TAG, "Get user info failed: " + error.getMessage());
                                                                   CommonUtil.dismissDidlogUiThread();
                                                           }
                                                           });

                                             // getUserInfo reports through a callback, so this
                                             // runs without waiting for the profile. On a first
                                             // login it switches tasks to the new user id and
                                             // starts the phone book import, then clears the flag
                                             // so these steps run once.
                                             if (getActivity() != null && ToDoSharedPreference.getInstance(getActivity()).getFirstLogin()) {
                                                 Task.switchUser(getActivity(), String.valueOf(loginInfo.getUserId()), null);
                                                 CommonUtil.startImportPhoneBook(getActivity());
                                                 ToDoSharedPreference.getInstance(getActivity()).setFirstLogin(false);
                                             }
                                             KSOStat.onEventHappened("LIGHTING_BASIC_LOG_IN",
                                                     MailPrefs.get(loginActivity).getLatestUserServerID());
                                         }
                                     }
                                 }

                                 @Override
                                 public void failure(RetrofitError error) {
                                     // A failed login request shows login_error through the
                                     // activity captured when the thread started.
                                     error.printStackTrace();
                                     Utility.showToast(loginActivity, R.string.login_error);
                                     CommonUtil.dismissDidlogUiThread();
                                 }
                             }

                     );
                 }

             } catch(
                     Exception ex
                     )

             {
                 Utility.showToast(loginActivity, R.string.login_error);
                 CommonUtil.dismissDidlogUiThread();
                 ex.printStackTrace();
             }

             }
         }, "getWpsUserFromServer"

         ).

         start();
     }

    /**
     * Closes the dialog, shows the message and clears the first-login flag; the login screen stays
     * open.
     */
    private void showErrorMessage(int stringSid) {
        CommonUtil.dismissDidlogUiThread();
        Utility.showToast(getActivity(),stringSid);
        ToDoSharedPreference.getInstance(getActivity()).setFirstLogin(false);
    }

    /**
     * Unlike the resource version, this also finishes the activity after showing the server's
     * text.
     */
    private void showErrorMessage(String message) {
        CommonUtil.dismissDidlogUiThread();
        Utility.showToast(getActivity(),message);
        getActivity().finish();
        ToDoSharedPreference.getInstance(getActivity()).setFirstLogin(false);
    }

    /**
     * The object exposed to page script as "qing"; the no-argument constructor leaves callback
     * null.
     */
    private class QingLoginJSInterface {

        QingLoginJSCallback callback;

        public QingLoginJSInterface() {

        }

        public QingLoginJSInterface(
                QingLoginJSCallback callback) {
            this.callback = callback;
        }

        /**
         * The annotation makes this method callable from page script as qing.loginCallback(...).
         * The WebView calls it on its own bridge thread rather than the UI thread.
         */
        @JavascriptInterface
        public void loginCallback(String loginResult) {
            if (!mBridgeAllowed) {
                return;
            }
            callback.callback(loginResult);
        }
    }

    /**
     * Lets the bridge object pass the page's data on without depending on the fragment;
     * QingLoginJSCallbackImpl is the implementation used.
     */
    private interface QingLoginJSCallback {
        void callback(String data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement LoginFragment.LoginCallback; otherwise this cast throws
        // a ClassCastException when the fragment attaches.
        mLoginCallback = (LoginFragment.LoginCallback)activity;
    }
}
