package com.easemob.chatui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the chat screens.
 */
public class BaseActivity extends FragmentActivity {
}
