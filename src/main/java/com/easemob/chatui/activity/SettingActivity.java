/*
 * Settings screen that only shows its layout on top of BaseActivity.
 */
package com.easemob.chatui.activity;

import android.os.Bundle;

import com.velberia.lighting.R;

public class SettingActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.setting_activity);
	}
}
