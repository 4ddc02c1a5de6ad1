/*
 * Shows the about screen. It sets the action bar title, lets AppInfoDialogHelper attach its click
 * handling to the about content view, and fills the version label from the installed package. Any
 * click delivered to onClick closes the screen.
 */
package com.velberia.lighting.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.ui.view.AppInfoDialogHelper;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_detail);
        initViews();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        if (title != null) {
            title.setText(R.string.about_lighting);
        }
        AppInfoDialogHelper dialogHelper = new AppInfoDialogHelper(this);
        dialogHelper.initClickListener(findViewById(R.id.about_content));
        TextView textView = (TextView) findViewById(R.id.about_version);
        // This default text stays on the label when the package lookup throws
        // NameNotFoundException.
        String versionName = getString(R.string.about_version_default);
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // The prefix and version name are joined with nothing between them. For example, a
            // prefix "Version " and a name "2.1" give "Version 2.1".
            versionName = getString(R.string.about_version_prefix) + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version text
        }

        textView.setText(versionName);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
