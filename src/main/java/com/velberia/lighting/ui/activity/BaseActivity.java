package com.velberia.lighting.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velberia.lighting.R;

/**
 * Base of the app's screens. mContext is the activity itself from onCreate on; onClick is the
 * target of the layouts' android:onClick and closes the screen from its back button.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    public void onClick(View view) {
        if (view.getId() == R.id.navigation_back_container) {
            finish();
        }
    }
}
