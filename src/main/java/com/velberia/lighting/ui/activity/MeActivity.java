/*
 * Shows the signed-in user's name, account and avatar above a menu of entries that open other
 * screens, or shows a not-logged-in panel instead. onCreate finds the views and wires their
 * clicks, fills the header from the user row matching the server id stored in MailPrefs, and only
 * when a row is found starts a cursor loader on that row so later changes refresh the header. A
 * UserChangedReceiver gets the same loader id and is registered here and unregistered in
 * onDestroy. The feedback unread dot reads a static flag on each onResume, and that flag is set by
 * the asynchronous check started from the feedback entry.
 */
package com.velberia.lighting.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.KSO.stat.KSOStat;
import com.velberia.feedback.FeedbackController;
import com.velberia.feedback.FeedbackHomeActivity;
import com.velberia.feedback.FeedbackModel;
import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.notification.UserChangedReceiver;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MeActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Used by initLoader, handed to UserChangedReceiver and used again in onDestroy, so all three
     * refer to one loader.
     */
    private static final int USER_LOADER_ID = 1004;
    /**
     * Null until initData finds a stored user row; replaced by a freshly restored User on each
     * non-empty loader result.
     */
    private User mUser;
    private TextView mUserName;
    private TextView mLightingAccount;
    private UserChangedReceiver mUserChangedReceiver;

    private ImageView mPhoto;
    private ImageView mFeedbackUnreadPoint;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me_layout);

        View rootView = findViewById(R.id.root_view);

        // Must run before initData, which writes into mUserName, mLightingAccount and mPhoto and
        // would hit null fields otherwise.
        initView(rootView);

        // May clear the stored server id and switch to the not-logged-in panel, which decides
        // whether the loader below starts.
        initData();

        if (mUser != null) {
            // onCreateLoader reads the id back under the same "extraUserServerId" key; with no
            // user there is no loader, and the not-logged-in panel stays until the activity is
            // recreated.
            final Bundle loaderArgs = new Bundle();
            loaderArgs.putString("extraUserServerId", mUser.mServerId);
            getSupportLoaderManager().initLoader(USER_LOADER_ID, loaderArgs, this);
        }

        // The activity is passed both as context and as loader callbacks, together with the loader
        // id used above.
        mUserChangedReceiver = new UserChangedReceiver(this, this, USER_LOADER_ID);
        mUserChangedReceiver.register();

        // The id is read again after initData, so it is null when initData cleared it for a
        // missing user row.
        KSOStat.onEventHappened("LIGHTING_ME_OPEN_ME_FRAGMENT", MailPrefs.get(this).getLatestUserServerID());
    }

    private void initView(View rootView) {
        mUserName = (TextView) findViewById(R.id.person_name);

        mLightingAccount = (TextView) findViewById(R.id.light_account);

        mPhoto = (ImageView) findViewById(R.id.person_portrait);

        // Every listed row is found under rootView and routed to onClick, which switches on the
        // view id.
        UiUtilities.setOnClickListenerSafe(rootView, R.id.person_info, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.todo_record, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.activities_layout, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.todo_set, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.todo_feedback, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.contact_layout, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.open_radar_layout, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.scan_qr_layout, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.exit_app, this);
        UiUtilities.setOnClickListenerSafe(rootView, R.id.action_bar, this);

        int LLpadding = (int) getResources().getDimension(R.dimen.item_left_right_padding);
        mFeedbackUnreadPoint = (ImageView) findViewById(R.id.feedback_unread_point);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scanned web sign-in code is confirmed on its own screen.
        if (requestCode == CommonUtil.REQUEST_SCAN_QR_CODE && resultCode == RESULT_OK && data != null) {
            Intent confirm = new Intent(this, WebLoginConfirmActivity.class);
            confirm.putExtra(WebLoginConfirmActivity.EXTRA_RAND_CODE, data.getStringExtra("SCAN_RESULT"));
            startActivity(confirm);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every return to the front, so a feedback check that finished while another
        // screen was open shows up here.
        mFeedbackUnreadPoint.setVisibility(FeedbackController.sHasUnreadFeedback ? View.VISIBLE : View.GONE);
    }

    /**
     * Reuses the cached mUser only when its server id equals the stored id ignoring case, so
     * stored "ABC" with cached "abc" skips the database read. If the id is stored but no row
     * matches, the stored id is cleared, and later checks of MailPrefs then see a logged-out
     * state.
     */
    private void initData() {
        String userServerID = MailPrefs.get(this).getLatestUserServerID();
        if (!TextUtils.isEmpty(userServerID)) {
            if (mUser == null || !userServerID.equalsIgnoreCase(mUser.mServerId)) {
                mUser = User.restoreContentWithServerId(this, userServerID);
            }
            if (mUser == null) {
                MailPrefs.get(this).setLatestUserServerID(null);
                showNotLoggedIn();
            } else {
                mUserName.setText(CommonUtil.getDisplayString(this, mUser.mNickName));
                mLightingAccount.setText(getString(R.string.todo_account, mUser.mServerId));
                ImageLoader.getInstance().displayImage(mUser.mAvatar, mPhoto, CommonUtil.getImageOption(R.drawable.chat_list_avatar_man));
            }
        } else {
            showNotLoggedIn();
        }
    }

    /**
     * Besides swapping the two panels, resets the portrait so an avatar loaded earlier does not
     * stay visible.
     */
    private void showNotLoggedIn() {
        UiUtilities.setVisibilitySafe(this, R.id.not_login_panel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(this, R.id.logged_in_panel, View.GONE);
        mPhoto.setImageResource(R.drawable.tab_me_pres);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar:
                finish();
                break;
            case R.id.person_info:
            case R.id.navigation_back_container:
                // The decision reads the stored server id at click time, not mUser, so a cleared
                // id sends the user to login even if the header still shows a user.
                if (TextUtils.isEmpty(MailPrefs.get(this).getLatestUserServerID())) {// 如果没登录则跳到登录界面
                    startActivity(new Intent(MeActivity.this, LoginActivity.class)
                            .setPackage(getPackageName()));
                } else {
                    Intent intent = new Intent(MeActivity.this, MyInfoActivity.class);
                    intent.setPackage(getPackageName());
                    startActivity(intent);
                }
            break;
            case R.id.todo_record:
                Intent intent = new Intent(MeActivity.this, TaskCompletedActivity.class);
                intent.setPackage(getPackageName());
                startActivity(intent);
                break;
            case R.id.activities_layout:
                CommonUtil.openOperationActivity(this);
                break;
            case R.id.contact_layout:
                Intent intent_contact = new Intent(this, ContactActivity.class);
                intent_contact.setPackage(getPackageName());
                startActivity(intent_contact);
                break;
            case R.id.open_radar_layout:
                CommonUtil.openRadarActivity(this, true);
                break;
            case R.id.scan_qr_layout:
                CommonUtil.openQRCodeScanner(this);
                break;
            case R.id.todo_set:
                Intent intent_set = new Intent(this, SettingActivity.class);
                intent_set.setPackage(getPackageName());
                startActivity(intent_set);
                break;
            case R.id.todo_feedback:
                FeedbackModel feedbackModel = FeedbackModel.getInstance(this);
                // The check only updates the static flag when it answers; the feedback screen
                // opens at once without waiting, and the dot is refreshed in onResume.
                feedbackModel.checkMessagesAsync(
                        this, new FeedbackModel.OnCheckMessageListener() {

                            @Override
                            public void onCheckResult(boolean hasNewMessage) {
                                FeedbackController.sHasUnreadFeedback = hasNewMessage;
                            }
                        });
                FeedbackHomeActivity.start(this, null);
                break;
            case R.id.exit_app:
                CommonUtil.exitApp();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with initLoader and register in onCreate; the receiver is unregistered here.
        getLoaderManager().destroyLoader(USER_LOADER_ID);
        mUserChangedReceiver.unregister();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle loaderArgs) {
        // Missing args or a missing or empty id select the "server_id IS NULL" query; otherwise
        // the id is bound to the placeholder, so "abc" queries rows with server_id = 'abc'.
        String userServerID = "";
        if (loaderArgs != null) {
            userServerID = loaderArgs.getString("extraUserServerId");
        }
        StringBuilder where = new StringBuilder();
        return TextUtils.isEmpty(userServerID) ? new CursorLoader(this,
                User.CONTENT_URI, User.CONTENT_PROJECTION, "server_id IS NULL", null, null)
                : new CursorLoader(this, User.CONTENT_URI,
                User.CONTENT_PROJECTION, "server_id = ?", new String[]{userServerID}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is used; a null or empty cursor switches to the not-logged-in panel.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            // A new User is restored from the cursor each time instead of updating the cached one.
            mUser = new User();
            mUser.restore(data);

            ImageLoader.getInstance().displayImage(mUser.mAvatar, mPhoto, CommonUtil.getImageOption());

            // set user name
            if (TextUtils.isEmpty(mUser.mNickName)) {
                // An empty nickname shows the empty string resource rather than getDisplayString's
                // result used in initData.
                mUserName.setText(R.string.empty);
            } else {
                mUserName.setText(mUser.mNickName);
            }

            //set username account
            if (TextUtils.isEmpty(mUser.mServerId)) {
                mLightingAccount.setText("");
            } else {
                mLightingAccount.setText(mUser.mServerId);
            }

            // Needed because initData may have shown the not-logged-in panel before the row was
            // loaded.
            UiUtilities.setVisibilitySafe(this, R.id.not_login_panel, View.GONE);
            UiUtilities.setVisibilitySafe(this, R.id.logged_in_panel, View.VISIBLE);
        } else {
            showNotLoggedIn();
        }

    }

    /**
     * Nothing to release, as the cursor's values are copied into mUser and the cursor itself is
     * not kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
