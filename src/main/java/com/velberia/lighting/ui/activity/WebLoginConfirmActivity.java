/*
 * Confirms or rejects a web login that was started by scanning a QR code identified by rand_code.
 * With no code the activity finishes at once. Otherwise it tells the server that the code was
 * scanned and waits for the user. The login button, the cancel button and back each send an
 * authorize or deny request; its callback sets the result and finishes. Both requests need
 * signed-in parameters, and without a token or user ID no request is sent.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.velberia.lighting.R;
import com.velberia.lighting.model.login.Result;
import com.velberia.lighting.model.login.UserService;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WebLoginConfirmActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_RAND_CODE = "rand_code";
    private String randCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login_confirm);
        randCode = getIntent().getStringExtra(EXTRA_RAND_CODE);
        // An empty or missing rand_code ends the activity before any request or click listener is
        // set up.
        if (TextUtils.isEmpty(randCode)) {
            finish();
        } else {
            sendScanQRCodeResponse(randCode);
            findViewById(R.id.login_btn).setOnClickListener(this);
            findViewById(R.id.cancel_login_btn).setOnClickListener(this);
        }
    }

    private void authorizeLogin(String randCode, boolean authorize) {
        Map<String, Object> params = getSignedInParams();
        // Null parameters mean no request is sent, and this method then neither sets a result nor
        // finishes.
        if (params != null) {
            UserService.getInstance(this).authorizeQRCodeLogin(params, randCode, authorize, new Callback<Result>() {
                @Override
                public void success(Result result, Response response) {
                    // A result code of 0 means success and gives RESULT_OK; any other code gives
                    // RESULT_CANCELED with an error toast. Both paths finish, as does a network
                    // failure.
                    if (result.getCode() == 0) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                        CommonUtil.showToast(WebLoginConfirmActivity.this, R.string.web_login_confirm_error);
                    }
                    finish();
                }
                
                @Override
                public void failure(RetrofitError error) {
                    setResult(Activity.RESULT_CANCELED);
                    CommonUtil.showToast(WebLoginConfirmActivity.this, R.string.web_login_confirm_error);
                    finish();
                }
            });
        }
    }



    private void sendScanQRCodeResponse(String randCode) {
        UserService us = UserService.getInstance(this);
        Map<String, Object> params = getSignedInParams();
        if (params != null) {
            us.scanLoginQRCode(params, randCode, new Callback<Result>() {

                @Override
                public void success(Result result, Response response) {
                    // The scan acknowledgement only records a provisional result and does not
                    // finish, so the user still chooses between login and cancel.
                    if (result.getCode() == 0) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                        CommonUtil.showToast(WebLoginConfirmActivity.this, R.string.web_login_confirm_error);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    private Map<String, Object> getSignedInParams() {
        String token = UserService.getInstance(this).getCurrentUserToken();
        String userId = MailPrefs.get(this).getLatestUserServerID();
        Map<String, Object> params = null;
        // Returns null when either the token or the user ID is empty; otherwise the map holds
        // "token" and "user_id" plus whatever buildHttpCommonParameters adds.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
            return null;
        } else {
            params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("user_id", userId);
            CommonUtil.buildHttpCommonParameters(mContext, params);
        }
        return params;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // The login button sends an authorization of true and the cancel button sends
                // false, each for the same randCode read in onCreate.
                case R.id.login_btn:
                    authorizeLogin(randCode, true);
                    break;
                case R.id.cancel_login_btn:
                    authorizeLogin(randCode, false);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then a denial is sent; its callback later sets the
        // result and calls finish.
        super.onBackPressed();
        authorizeLogin(randCode, false);
    }
}
