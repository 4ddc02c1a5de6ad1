/*
 * A one-screen guide: tapping the guide image opens a system settings screen and closes the guide.
 */
package com.velberia.lighting.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.CommonUtil;

public class AutoStartManagerGuide extends BaseActivity {

    private ImageView mGuideView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_start_manager);
        initViews();
    }

    private void initViews() {
        mGuideView = (ImageView) findViewById(R.id.guide_view);
        mGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MIUI V5 devices get the permission main activity and all other devices get the
                // auto-start manager. finish runs after either branch, so the guide does not stay
                // on the back stack.
                if (CommonUtil.isMiuiV5()) {
                    CommonUtil.startPermMainActivity(AutoStartManagerGuide.this);
                } else {
                    CommonUtil.startAutoStartManager(AutoStartManagerGuide.this);
                }
                finish();
            }
        });
    }
}
