/*
 * Receives a URI and forwards its "token" query parameter to LoginActivity in a new task, then
 * finishes. The login source and token are passed both as intent extras and through
 * LoginActivity's static fields. A missing URI, or an empty token, leads to LoginActivity being
 * started without a token.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class WpsAuthActivity extends Activity
{
    private String TAG = "WpsAuthActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null && !TextUtils.isEmpty(uri.toString()))
        {
            String token = uri.getQueryParameter("token");
            
            // An empty token is passed on as null, and startLoginActivity then omits the token
            // extra.
            if(TextUtils.isEmpty(token)){
            	startLoginActivity(null);
            }else{
            	startLoginActivity(token);
            }
            
            // Logs only whether a token was present, not the token itself.
            Log.e(TAG, "token received: " + !TextUtils.isEmpty(token));
        }
        else
        {
        	startLoginActivity(null);
        }
    }
    
    private void startLoginActivity(String token)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        // The flags start LoginActivity in a new task that returns to the home screen when it is
        // left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("login_form_wps_office", true);
        LoginActivity.mLoginFromWpsOffice = true;
        // mToken is assigned only for a non-empty token, so without one any earlier value of the
        // static field is left in place.
        if(!TextUtils.isEmpty(token)){
        	intent.putExtra("token", token);
        	LoginActivity.mToken = token;
        }
        startActivity(intent);
        // Finishes right after starting LoginActivity, so this activity shows no UI of its own.
        finish();
    }
}
