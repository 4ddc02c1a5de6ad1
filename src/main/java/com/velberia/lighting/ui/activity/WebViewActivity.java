/*
 * Hosts a WebviewFragment that receives the intent extras as arguments and the action-bar title
 * view to update. Back presses are offered to the fragment's onKeyBack first, and the navigation
 * back container routes through the same path.
 */
package com.velberia.lighting.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velberia.feedback.WebviewFragment;
import com.velberia.lighting.R;

public class WebViewActivity extends BaseActivity {

    private WebviewFragment mWebviewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        mWebviewFragment = new WebviewFragment();
        mWebviewFragment.setArguments(getIntent().getExtras());
        mWebviewFragment.setTitleView((TextView)findViewById(R.id.action_bar_title));
        // commitAllowingStateLoss lets the transaction commit even if the state has already been
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, mWebviewFragment, "webView").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed(){
        // The activity's default back handling runs only when there is no fragment or onKeyBack
        // returns false.
        if (mWebviewFragment == null || !mWebviewFragment.onKeyBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.navigation_back_container:
            onBackPressed();
            break;
        }
    }

}
