/*
 * Builds a profile screen in code, without a layout file: a square avatar image above a nick text,
 * centred across the top. The user name is read from the intent before any view exists. Both views
 * are filled only after setContentView, and only when that name is present.
 */
package com.easemob.chatui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chatui.utils.UserUtils;

/**
 * A chat contact's avatar and nick; the contact's user name comes in the "username" extra.
 */
public class UserProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String username = getIntent().getStringExtra("username");
        // 80 dp turned into pixels; at density 1.5 the avatar is 120 px square, and half of that
        // (60 px) is the top padding.
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, size / 2, 0, 0);
        ImageView avatar = new ImageView(this);
        root.addView(avatar, new LinearLayout.LayoutParams(size, size));
        TextView nick = new TextView(this);
        root.addView(nick);
        setContentView(root);
        // With no "username" extra, the avatar and nick views stay empty.
        if (username != null) {
            UserUtils.setUserAvatar(this, username, avatar);
            UserUtils.setUserNick(username, nick);
        }
    }
}
