/*
 * Runs phone-number login with an SMS-style verification code. The request-code button sends the
 * trimmed phone to UserService.gerVerifyCode and, on an OK code, starts a 60-second countdown that
 * keeps that button disabled. The login button sends phone and code to UserService.login; on code
 * 0 it stores the login info, then requests the user profile with the returned token and user id,
 * saves it, and either hands off to the host through LoginCallback.onLogin or finishes the
 * activity. Every showErrorMessage call also resets the countdown and re-enables the login button,
 * so the error display restores both buttons.
 */
package com.velberia.lighting.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.lighting.R;
import com.velberia.lighting.calendar.SystemCalendarHelper;
import com.velberia.lighting.model.login.LoginInfo;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserInfo;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.sync.SyncService;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.HttpHelper;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.logger.LogUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The host activity must implement LoginCallback. The views are bound in onCreateView before
 * init() attaches the listeners that use them.
 */
public class LoginFragment extends Fragment {
    private final static String TAG = "LoginFragment";
    private TextView mErrorMessage;
    private Button mLogin;
    private EditText mPhone;
    private EditText mVerifyCode;
    private ImageView mClear;
    /**
     * Created in init(). It is started only after a successful verify-code request, and
     * resetCountDownTimer cancels it and calls onFinish directly.
     */
    private CountDownTimer mCountDownTimer;
    private TextView mRequestVerifyCode;
    private Fragment mFragment;
    /**
     * Set from the attaching activity in onAttach; a host that does not implement LoginCallback
     * fails there with a ClassCastException.
     */
    private LoginCallback mLoginCallback;
    private final String WPS_OFFICE_PACKAGE_NAME = "cn.wps.moffice";
    /**
     * A URI template whose three %...% placeholders are filled in by the wpsoffice click handler;
     * each result is assigned back to this field.
     */
    private String WPS_OFFICE_URl = "KingsoftOfficeApp://auth?appid=%appid%&appversion=%version%&redirect_uri=%redirect_uri%";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, null);
        // Touching the background hides the keyboard; returning false leaves the touch unconsumed,
        // so normal handling continues.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtil.hideKeyboard(v);
                return false;
            }
        });
        mErrorMessage = (TextView) v.findViewById(R.id.error_message);
        mLogin = (Button) v.findViewById(R.id.register);
        mVerifyCode = (EditText) v.findViewById(R.id.verify_code);
        mPhone = (EditText) v.findViewById(R.id.phone);
        mRequestVerifyCode = (TextView) v.findViewById(R.id.request_verify_code);
        mClear = (ImageView) v.findViewById(R.id.clear);

        // Replaces the place_holder container with WpsPhoneLoginFragment and slides it in. It is
        // added to the back stack as "WpsLoginFragment", so Back returns to this screen.
        View wps = v.findViewById(R.id.wps_login_btn);
        wps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction trx = ((AppCompatActivity)getActivity()).getSupportFragmentManager().beginTransaction();
                trx.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                Fragment wpsFragment = new WpsPhoneLoginFragment();
                trx.replace(R.id.place_holder, wpsFragment);
                trx.addToBackStack("WpsLoginFragment");
                trx.show(wpsFragment).commit();
            }
        });
        final View wpsoffice = v.findViewById(R.id.wps_office_login_btn);
        // The button is wired and made visible only when CommonUtil reports the package named by
        // WPS_OFFICE_PACKAGE_NAME as installed.
        boolean show = CommonUtil.appInStalledOrNot(getActivity(), WPS_OFFICE_PACKAGE_NAME);
        if(show){
            wpsoffice.setVisibility(View.VISIBLE);
            wpsoffice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the package lookup throws, appVersion stays empty, and %version% is
                    // replaced with an empty string.
                    String appVersion = "";
                    try {
                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    WPS_OFFICE_URl = WPS_OFFICE_URl.replace("%version%", appVersion);
                    WPS_OFFICE_URl = WPS_OFFICE_URl.replace("%appid%", getString(R.string.wps_moffice_auth_id));
                    try {
                        // The redirect URI is URL-encoded so its ':', '/', '?' and '=' characters
                        // travel as a single query value inside the outer URI instead of splitting
                        // it.
                        String encode = URLEncoder.encode("LightingApp://auth?appId=123456", "utf-8");
                        WPS_OFFICE_URl = WPS_OFFICE_URl.replace("%redirect_uri%", encode);
                        // The intent has no action or component, so it resolves only by the data
                        // URI's scheme; an exception from startActivity is caught and printed
                        // here.
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(WPS_OFFICE_URl));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else{
            wpsoffice.setVisibility(View.GONE);
        }
        wpsoffice.setVisibility(View.GONE);
        mVerifyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME Go action on the code field submits through mLogin.performClick only
                // when both fields have text; otherwise it returns false and the default editor
                // handling runs.
                if (EditorInfo.IME_ACTION_GO == actionId) {
                    if (!TextUtils.isEmpty(mPhone.getText())
                            && !TextUtils.isEmpty(mVerifyCode.getText())) {
                        mLogin.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        mPhone.requestFocus();
        CommonUtil.showKeyboard(getActivity(), mPhone);

        // init() attaches the button listeners and creates mCountDownTimer, so it must run after
        // the views above are bound.
        init();
        mFragment = this;
        View viewById = v.findViewById(R.id.back_layout);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.hideKeyboard(v);
                // Back finishes the whole host activity rather than popping this fragment.
                getActivity().finish();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mLoginCallback = (LoginCallback) activity;
    }

    @Override
    public void onDestroyView() {
        // mCountDownTimer is created by init() during onCreateView, so it exists here; cancelling
        // it stops pending ticks from writing to a torn-down view.
        mCountDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Re-enable login button after login action
     */
    private void finishLoginAction() {
        // Called from both showErrorMessage overloads, from the offline branch of the login click
        // and from the user-info success callback.
        if (mLogin != null) {
            mLogin.setEnabled(true);
        }
    }

    private void init() {
        // Pairs the phone field with the clear icon through UiUtilities.
        UiUtilities.setClearableEditText(mPhone, mClear);

        mRequestVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is trimmed before the empty and format checks, so input made only of
                // spaces counts as empty.
                String phone = mPhone.getEditableText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    LogUtils.w(TAG, "phone number is empty!");
                    showErrorMessage(getResources().getString(R.string.invalid_phone_number));
                } else if (!CommonUtil.isValidMobile(phone)) {
                    LogUtils.w(TAG, "phone number is empty!");
                    showErrorMessage(getResources().getString(R.string.invalid_phone_number));
                } else if (CommonUtil.isNetworkConnected(getActivity())) {
                    // Hides any previous error and disables the request button while the request
                    // is in flight. It is enabled again on failure, for non-OK codes, or when the
                    // countdown's onFinish runs.
                    mErrorMessage.setVisibility(View.INVISIBLE);
                    mRequestVerifyCode.setEnabled(false);
                    // A TreeMap keeps the parameter keys in sorted order before the common
                    // parameters are added.
                    Map<String, Object> params = new TreeMap<>();
                    params.put("phone", phone);
                    CommonUtil.buildHttpCommonParameters(getActivity(), params);
                    UserService.getInstance(getActivity().getApplicationContext())
                            .gerVerifyCode(params, new Callback<Result<Object>>() {
                                @Override
                                public void success(Result<Object> result, retrofit.client.Response response) {
                                    // A null result goes through showErrorMessage. That resets the
                                    // countdown, and the timer's onFinish re-enables the request
                                    // button.
                                    if (result == null) {
                                        showErrorMessage(R.string.cant_get_verify_code);
                                    } else if (result.getCode().intValue() == UserService.RESPONSE_OK_CODE.intValue()) {
                                        mVerifyCode.requestFocus();
                                        mVerifyCode.setSelection(mVerifyCode.getText().length());
                                        hideErrorMessage();
                                        mCountDownTimer.start();
                                    } else {
                                        // For any other code the button is re-enabled directly.
                                        // Code 80002 shows only the upgrade_to_latest toast
                                        // without the inline error, 20007 maps to
                                        // invalid_phone_number, and anything else shows
                                        // cant_get_verify_code.
                                        mRequestVerifyCode.setEnabled(true);
                                        if (result.getCode().intValue() == 80002) {
                                            Utility.showToast(getActivity(),
                                                    getString(R.string.upgrade_to_latest));
                                        } else if (result.getCode().intValue() == 20007) {
                                            showErrorMessage(R.string.invalid_phone_number);
                                        } else {
                                            showErrorMessage(R.string.cant_get_verify_code);
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    mRequestVerifyCode.setEnabled(true);
                                    showErrorMessage(R.string.cant_get_verify_code);
                                }
                            });
                }
            }
        });

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once to block repeated taps. Each branch below
                // re-enables it, either through showErrorMessage or through finishLoginAction.
                mLogin.setEnabled(false);
                // The phone is sent as typed, while the verify code is trimmed when it is put into
                // params.
                String phone = mPhone.getEditableText().toString();
                String verifyCode = mVerifyCode.getEditableText().toString();
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verifyCode)) {
                    showErrorMessage(R.string.invalid_phone_number_or_verify_code);
                } else if (!CommonUtil.isNetworkConnected(getActivity())) {
                    finishLoginAction();
                } else {
                    // Final because the nested success callback clears and refills this same map
                    // for the follow-up user-info request.
                    final Map<String, Object> params = new HashMap<>();
                    params.put("phone", phone);
                    params.put("verify_code", verifyCode.trim());
                    CommonUtil.buildHttpCommonParameters(getActivity(), params);
                    UserService.getInstance(getActivity().getApplicationContext()).login(
                            params, new Callback<Result<LoginInfo>>() {
                                @Override
                                public void success(Result<LoginInfo> loginResult,
                                                    retrofit.client.Response response) {
                                    hideErrorMessage();
                                    final LoginInfo loginInfo = loginResult.getData();
                                    // Only code 0 counts as success here. Failure codes are tried
                                    // in order: 20003, then 20008, then any non-empty server
                                    // reason, and finally the generic login_error.
                                    if (loginResult.getCode().intValue() != 0) {
                                        LogUtils.w(TAG, "login in failed");
                                        if (loginResult.getCode().intValue() == 20003) {
                                            showErrorMessage(R.string.invalid_user);
                                        } else if (loginResult.getCode().intValue() == 20008) {
                                            showErrorMessage(R.string.invalid_verify_code);
                                        } else if (!TextUtils.isEmpty(loginResult.getReason())) {
                                            showErrorMessage(loginResult.getReason());
                                        } else {
                                            showErrorMessage(R.string.login_error);
                                        }
                                        return;
                                    }

                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // The latest user and the login info are stored only while
                                    // the activity is still attached.
                                    MailPrefs.get(getActivity()).setLastestUser(loginInfo.getUserId());
                                    // save login info to share preference
                                    UserService.getInstance(getActivity().getApplicationContext())
                                            .saveLoginInfo(loginResult);

                                    // Get user info from server and update local value
                                    params.clear();
                                    // The profile request is authenticated with the token and user
                                    // id from the login response; the user id is sent as a string.
                                    params.put("token", loginInfo.getToken());
                                    params.put("user_id", String.valueOf(loginInfo.getUserId()));
                                    CommonUtil.buildHttpCommonParameters(getActivity(), params);
                                    CommonUtil.updateWpsUserInfo(getActivity(),
                                            loginInfo.getWpsId(), loginInfo.getUserId(), null);

                                    UserService.getInstance(getActivity().getApplicationContext())
                                            .getUserInfo(params,
                                                    new Callback<Result<UserInfo>>() {

                                                        @Override
                                                        public void success(
                                                                Result<UserInfo> userInfoResult,
                                                                Response arg1) {
                                                            // Re-enables login before the checks below, so every
                                                            // early return in this callback leaves the button
                                                            // usable.
                                                            finishLoginAction();
                                                            if (getActivity() == null
                                                                    || getActivity().isFinishing()) {
                                                                LogUtils.w(TAG, "Invalid activity while login in!");
                                                                return;
                                                            }
                                                            if (userInfoResult == null) {
                                                                LogUtils.e(TAG, "update user error!");
                                                                return;
                                                            }

                                                            // A non-OK profile code is passed to
                                                            // CommonUtil.doError together with the logged-in
                                                            // user id, and nothing is saved.
                                                            if (userInfoResult.getCode().intValue() != UserService.RESPONSE_OK_CODE.intValue()) {
                                                                LogUtils.e(TAG, "update user error: " + userInfoResult);
                                                                CommonUtil.doError(getActivity()
                                                                        .getApplication(), loginInfo.getUserId(), userInfoResult.getCode());
                                                                return;
                                                            }

                                                            UserInfo userInfo = userInfoResult.getData();
                                                            if (userInfo == null) {
                                                                LogUtils.w(TAG, "Can't get user profile from server");
                                                                return;
                                                            }

                                                            // Copies the two ids from the login response into
                                                            // the profile before saving, so the stored UserInfo
                                                            // carries them.
                                                            userInfo.setWpsUserId(loginInfo.getWpsId());
                                                            userInfo.setWpsSessionId(loginInfo.getWpsSid());

                                                            // save user info to share preference
                                                            UserService.getInstance(getActivity()
                                                                    .getApplicationContext())
                                                                    .saveUserInfo(userInfoResult);
                                                            HttpHelper.postBindInfo(getActivity().getApplicationContext());
                                                            CommonUtil.hideKeyboard(mVerifyCode);
                                                            UserInfo data = userInfoResult.getData();
                                                            if (data == null) {
                                                                return;
                                                            }
                                                            // An empty nickname or an empty avatar sends the
                                                            // host onLogin(0, loginInfo) and leaves the activity
                                                            // open. A complete profile finishes the activity and
                                                            // adds any users returned by
                                                            // CommonUtil.getRadarUsers as friends.
                                                            if (TextUtils.isEmpty(data.getNickname()) || TextUtils.isEmpty(data.getAvatar())) {
                                                                mLoginCallback.onLogin(0, loginInfo);
                                                            } else {
                                                                getActivity().finish();
                                                                List<Long> friends = CommonUtil.getRadarUsers();
                                                                if (friends.size() > 0) {
                                                                    CommonUtil.addRadarFriends(getActivity(), friends);
                                                                }
                                                            }
                                                            // Runs in both branches above, after the profile has
                                                            // been saved.
                                                            SyncService.importTelephoneBook(getActivity(),
                                                                    true);
                                                            SystemCalendarHelper.removeCalendarByAccount(getActivity(), null);
                                                        }

                                                        @Override
                                                        public void failure(RetrofitError arg0) {
                                                            // A failure fetching the profile shows login_error.
                                                            // Through showErrorMessage this also re-enables
                                                            // login, even though the login info was already
                                                            // saved.
                                                            LogUtils.w(TAG, "Get user info failed: " + arg0.getMessage());
                                                            showErrorMessage(R.string.login_error);
                                                        }
                                                    });
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    // A transport failure on the login call shows the generic
                                    // error, which also re-enables the login button.
                                    showErrorMessage(R.string.login_error);
                                }
                            });
                    // Logged as soon as the request is dispatched, before the asynchronous
                    // callback has run. The server id read here is therefore whatever MailPrefs
                    // held before this attempt.
                    KSOStat.onEventHappened("LIGHTING_BASIC_LOG_IN",
                            MailPrefs.get(getActivity()).getLatestUserServerID());
                }
            }
        });

        // Runs for 60000 ms with a 1000 ms interval. The label uses integer division, so 59999 ms
        // remaining shows "59s".
        mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mRequestVerifyCode.setText(String.valueOf(millisUntilFinished / 1000) + "s");
            }

            @Override
            public void onFinish() {
                // Also called directly by resetCountDownTimer, so this restores the button and its
                // label after an error, even if the timer was never started.
                mRequestVerifyCode.setEnabled(true);
                mRequestVerifyCode.setText(R.string.request_verify_code);
            }
        };
    }

    /**
     * This class always passes requestCode 0. Despite its name, the second parameter carries the
     * whole LoginInfo.
     */
    public interface LoginCallback {
        void onLogin(int requestCode, LoginInfo userId);
    }

    /**
     * Both overloads show the error, force the countdown to finish, and re-enable login. Any error
     * shown on this screen therefore restores both the request button and the login button.
     */
    private void showErrorMessage(String text) {
        mErrorMessage.setVisibility(View.VISIBLE);
        mErrorMessage.setText(text);
        resetCountDownTimer();
        finishLoginAction();
    }

    private void showErrorMessage(int strId) {
        mErrorMessage.setVisibility(View.VISIBLE);
        mErrorMessage.setText(strId);
        resetCountDownTimer();
        finishLoginAction();
    }

    /**
     * Calling onFinish by hand after cancel is what re-enables the request button, because cancel
     * alone does not trigger onFinish.
     */
    private void resetCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer.onFinish();
        }
    }

    private void hideErrorMessage() {
        // INVISIBLE rather than GONE keeps the error's space reserved, so the layout does not
        // shift when a message appears.
        mErrorMessage.setVisibility(View.INVISIBLE);
    }
}
