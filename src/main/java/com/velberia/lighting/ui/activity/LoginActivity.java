/*
 * Hosts the login flow. WpsPhoneLoginFragment fills the placeholder, a successful onLogin swaps in
 * LoginDoneFragment, and a successful onLoginDone closes the activity. WeChat results that arrive
 * in a new intent go to the phone-login fragment. A login handed over from WPS Office shows a
 * progress dialog on resume when a token is available.
 */
package com.velberia.lighting.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.velberia.lighting.R;
import com.velberia.lighting.model.login.LoginInfo;
import com.velberia.lighting.ui.fragment.LoginDoneFragment;
import com.velberia.lighting.ui.fragment.LoginFragment;
import com.velberia.lighting.ui.fragment.WpsPhoneLoginFragment;
import com.velberia.lighting.utils.ActivityHelper;
import com.velberia.lighting.utils.CommonUtil;

public class LoginActivity extends BaseActivity implements LoginFragment.LoginCallback,
        LoginDoneFragment.LoginDoneCallback {

    private static final String TAG = "LoginActivity";
    public static final int LOGIN_REQUEST_CODE = 999;
    public static final String LOGIN_RESULT = "login_result";
    public static final String LOGIN_FORM_WPS_OFFICE = "login_form_wps_office";
    public static final String TOKEN = "token";
    public static final String WE_CHAT_LOGIN = "we_chat_login";

    private FragmentManager mFragmentManager;
    /**
     * These statics are fallbacks that onResume reads when the current intent has no token or
     * office flag. Being static, they outlive this activity instance.
     */
    public static String mToken;
    public WpsPhoneLoginFragment mFragment;
    public static boolean mLoginFromWpsOffice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        mFragment = new WpsPhoneLoginFragment();
        ft.replace(R.id.place_holder, mFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume, which follows onNewIntent, read the new
        // extras.
        setIntent(intent);
        boolean isWeChatLogin = intent.getBooleanExtra(WE_CHAT_LOGIN, false);
        if (isWeChatLogin && mFragment != null) {
            mFragment.weChatLogin(intent.getExtras());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean loginFromOffice = getIntent().getBooleanExtra(LOGIN_FORM_WPS_OFFICE, false);
        loginFromOffice = loginFromOffice || mLoginFromWpsOffice;
        if (loginFromOffice) {
            String token = getIntent().getStringExtra(TOKEN);
            // The intent's token wins, and mToken is used only when that token is empty. With
            // neither token, an error toast is shown instead of the progress dialog.
            if (TextUtils.isEmpty(token))token = mToken;
            if (TextUtils.isEmpty(token)) {
                CommonUtil.showToast(this, R.string.wps_office_login_error);
            } else {
                ActivityHelper.showProgressDialog(this, getString(R.string.wps_office_logining), true);
            }
        }
    }

    public void back(final View v) {
        CommonUtil.hideKeyboard(v);
        finish();
    }

    @Override
    public void onLogin(final int errCode, final LoginInfo loginInfo) {
        FragmentTransaction ft;
        // Only error code 0 moves the flow forward; any other code leaves the current fragment
        // unchanged.
        switch (errCode) {
            case 0:
                ft = mFragmentManager.beginTransaction();
                LoginDoneFragment loginDoneFragment = new LoginDoneFragment();
                // The logged-in user id reaches LoginDoneFragment as the "server_id" string
                // argument. With null login info, the fragment gets no arguments.
                if (loginInfo != null) {
                    String ownerId = String.valueOf(loginInfo.getUserId());
                    Bundle b = new Bundle();
                    b.putString("server_id", ownerId);
                    loginDoneFragment.setArguments(b);
                }
                ft.replace(R.id.place_holder, loginDoneFragment);
                ft.commitAllowingStateLoss();
                break;
            default:
                break;

        }
    }

    @Override
    public void onLoginDone(int errCode) {
        switch (errCode) {
            case 0:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Hides the keyboard from the phone field when a Home key-up reaches this activity.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            View v = findViewById(R.id.phone);
            CommonUtil.hideKeyboard(v);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume Back. The default behavior runs only when there is no fragment
        // or it returns false.
        if (mFragment == null || !mFragment.onBackPress()) {
            super.onBackPressed();
        }
    }
}
