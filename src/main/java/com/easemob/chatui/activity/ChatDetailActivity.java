/*
 * Shows details for a one-to-one chat partner passed as the userId extra: their nickname and
 * avatar, a link to their profile, and two on/off switches. Each switch is drawn as a pair of
 * image views. Its click handler flips a local boolean, then shows one view of the pair and hides
 * the other. The views are looked up only when the user ID is non-empty and UserUtils returns a
 * user; otherwise both switch handlers return at once.
 */
package com.easemob.chatui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chatui.domain.User;
import com.easemob.chatui.utils.UserUtils;
import com.velberia.lighting.R;

/**
 * 聊天详情页面
 */
public class ChatDetailActivity extends Activity {

    public static final String USER_ID = "userId";

    private User mTheOtherUser;
    private String mUserId;
    private ImageView mUnTopMsgImageView;
    private ImageView mUnBlockMsfImageView;
    private ImageView mTopMsgImageView;
    private ImageView mBlockMsgImageView;

    /**
     * Switch states live only in these fields. They start off and are not saved or sent anywhere
     * by this class.
     */
    private boolean mTopMessage = false;
    private boolean mBlockMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.velberia.lighting.R.layout.activity_chat_detail);

        mUserId = getIntent().getStringExtra(USER_ID);
        // With no user ID, initView is skipped and the switch fields stay null.
        if (TextUtils.isEmpty(mUserId)) {
            return;
        }

        mTheOtherUser = UserUtils.getUserInfo(mUserId);
        if (mTheOtherUser != null) {
            initView();
        }
    }

    private void initView() {

        ImageView userIcon = (ImageView) findViewById(R.id.chat_member_icon);
        TextView userName = (TextView) findViewById(R.id.chat_member_name);

        if (mTheOtherUser != null) {
            UserUtils.setUserNick(mUserId, userName);
            UserUtils.setUserAvatar(this, mUserId, userIcon);
        }


        mBlockMsgImageView = (ImageView) findViewById(R.id.iv_switch_block_chat_msg);
        mTopMsgImageView = (ImageView) findViewById(R.id.iv_switch_top_chat_msg);
        mUnBlockMsfImageView = (ImageView) findViewById(R.id.iv_switch_unblock_chat_msg);
        mUnTopMsgImageView = (ImageView) findViewById(R.id.iv_switch_untop_chat_msg);
    }

    public void back(View v) {
        finish();
    }

    public void onMemberClick(View v) {
        Intent intent = new Intent();
        intent.setClass(this, UserProfileActivity.class);
        // The profile screen receives the ID under the key username rather than USER_ID.
        intent.putExtra("username", mUserId);
        startActivity(intent);
    }

    public void onTopMessageClick(View v) {
        // A null view means initView never ran, so the click is ignored and the state is not
        // flipped.
        if (mTopMsgImageView == null) return;
        mTopMessage = !mTopMessage;
        if (mTopMessage) {
            mTopMsgImageView.setVisibility(View.VISIBLE);
            mUnTopMsgImageView.setVisibility(View.GONE);
        }
        else {
            mTopMsgImageView.setVisibility(View.GONE);
            mUnTopMsgImageView.setVisibility(View.VISIBLE);
        }
    }

    public void onBlockMessageClick(View v) {
        if (mBlockMsgImageView == null) return;
        mBlockMessage = !mBlockMessage;
        if (mBlockMessage) {
            mBlockMsgImageView.setVisibility(View.VISIBLE);
            mUnBlockMsfImageView.setVisibility(View.GONE);
        }
        else {
            mBlockMsgImageView.setVisibility(View.GONE);
            mUnBlockMsfImageView.setVisibility(View.VISIBLE);
        }
    }

    public void onSearchMessageClick(View v) {
        
    }
    
    public void onClearMessageHistoryClick(View v) {
        
    }
}
