/*
 * Shows the profile screen for the most recently signed-in user and sends its menu taps to other
 * screens. On activity creation, initData fills the header from the stored user ID. If a user is
 * found, a cursor loader keyed by that user's server ID is started, and each load result refreshes
 * the name, account, portrait and which of the logged-in or not-logged-in panels is visible. mUser
 * is shared state: initData sets it from preferences and the database, and onLoadFinished replaces
 * it from the cursor.
 */
package com.velberia.lighting.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chatui.LightingHXSDKHelper;
import com.easemob.chatui.utils.UserUtils;
import com.velberia.feedback.FeedbackController;
import com.velberia.feedback.FeedbackHomeActivity;
import com.velberia.feedback.FeedbackModel;
import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.notification.UserChangedReceiver;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.activity.LoginActivity;
import com.velberia.lighting.ui.activity.MyInfoActivity;
import com.velberia.lighting.ui.activity.SettingActivity;
import com.velberia.lighting.ui.activity.TaskArchivedActivity;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MeFragment extends BaseTaskFragment implements View.OnClickListener,
    LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies the user loader on the activity's LoaderManager; the same ID is handed to the
     * change receiver and used to destroy the loader.
     */
    private static final int USER_LOADER_ID = 1004;

    private TextView mUserName;
    private TextView mLightingAccount;
    private ImageView mPhoto;
    private ImageView mFeedbackUnreadPoint;
    /**
     * Current user, or null when no ID is stored or the stored ID has no matching row; set by
     * initData and replaced on every non-empty load.
     */
    private User mUser;
    private UserChangedReceiver mUserChangedReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_me_layout, null);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run first, because the loader is started only when it found a user, and
        // that user's server ID becomes the loader's query argument.
        initData();
        if (mUser != null) {
            Bundle args = new Bundle();
            args.putString("extraUserServerId", mUser.mServerId);
            // Registered on the activity's LoaderManager rather than the fragment's, so it is not
            // removed along with the fragment; onDestroy destroys it explicitly.
            getActivity().getSupportLoaderManager().initLoader(USER_LOADER_ID, args, this);
        }
        // The null check keeps the receiver from being created and registered a second time if
        // this callback runs again on the same instance.
        if (mUserChangedReceiver == null) {
            mUserChangedReceiver = new UserChangedReceiver(getActivity(), this, USER_LOADER_ID);
            mUserChangedReceiver.register();
        }
    }

    private void initView(View view) {
        mUserName = (TextView) view.findViewById(R.id.person_name);
        mLightingAccount = (TextView) view.findViewById(R.id.light_account);
        mPhoto = (ImageView) view.findViewById(R.id.person_portrait);
        mFeedbackUnreadPoint = (ImageView) view.findViewById(R.id.feedback_unread_point);

        UiUtilities.setOnClickListenerSafe(view, R.id.person_info, this);
        UiUtilities.setOnClickListenerSafe(view, R.id.todo_record, this);
        UiUtilities.setOnClickListenerSafe(view, R.id.todo_set, this);
        UiUtilities.setOnClickListenerSafe(view, R.id.todo_feedback, this);
        UiUtilities.setOnClickListenerSafe(view, R.id.exit_app, this);
        int i = (int)(getActivity()).getResources().getDimension(R.dimen.item_left_right_padding);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume because the feedback check started in onClick sets the flag
        // asynchronously; the dot only catches up the next time the fragment resumes.
        mFeedbackUnreadPoint.setVisibility(FeedbackController.sHasUnreadFeedback ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Loads the latest user from the local database, or shows the not-logged-in panel.
     */
    private void initData() {
        String userString = MailPrefs.get(getActivity()).getLatestUserServerID();
        if (!TextUtils.isEmpty(userString)) {
            // Reuses the cached user when its server ID matches the stored one ignoring case, so
            // returning with the same user skips the database read.
            if (mUser == null || !userString.equalsIgnoreCase(mUser.mServerId)) {
                mUser = User.restoreContentWithServerId(getActivity(), userString);
            }
            if (mUser == null) {
                // The stored ID points at no row, so it is cleared; later calls then go straight
                // to the empty-ID branch.
                MailPrefs.get(getActivity()).setLatestUserServerID(null);
                showNotLoggedIn();
            } else {
                mUserName.setText(CommonUtil.getDisplayString(getActivity(), mUser.mNickName));
                mLightingAccount.setText(getString(R.string.todo_account, mUser.mEasemobId));
                ImageLoader.getInstance()
                    .displayImage(mUser.mAvatar, mPhoto, UserUtils.getImageOption());
            }
        } else {
            showNotLoggedIn();
        }
    }

    private void showNotLoggedIn() {
        UiUtilities.setVisibilitySafe(getActivity(), R.id.not_login_panel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(getActivity(), R.id.logged_in_panel, View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.person_info:
            case R.id.navigation_back_container:
                if (!LightingHXSDKHelper.getInstance().isLogined()) {
                    getActivity().startActivity(new Intent(getActivity(),
                        LoginActivity.class).setPackage(getActivity().getPackageName()));
                } else {
                    Intent intent = new Intent(getActivity(), MyInfoActivity.class);
                    intent.setPackage(getActivity().getPackageName());
                    startActivity(intent);
                }
                break;
            case R.id.todo_record:
                Intent intent = new Intent(getActivity(), TaskArchivedActivity.class);
                intent.setPackage(getActivity().getPackageName());
                startActivity(intent);
                break;
            case R.id.todo_set:
                Intent intent_set = new Intent(getActivity(), SettingActivity.class);
                intent_set.setPackage(getActivity().getPackageName());
                startActivity(intent_set);
                break;
            case R.id.todo_feedback:
                FeedbackModel feedbackModel = FeedbackModel.getInstance(getActivity());
                // The unread check only updates the shared flag; the feedback screen opens right
                // away without waiting for its result.
                feedbackModel.checkMessagesAsync(getActivity(), new FeedbackModel.OnCheckMessageListener() {

                    @Override
                    public void onCheckResult(boolean hasUnReadFeedback) {
                        FeedbackController.sHasUnreadFeedback = hasUnReadFeedback;
                    }
                });
                FeedbackHomeActivity.start(getActivity(), null);
                break;
            case R.id.exit_app:
                CommonUtil.exitApp();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader lives on the activity's LoaderManager, so it must be destroyed here or it
        // would stay registered with this destroyed fragment as its callbacks.
        getActivity().getSupportLoaderManager().destroyLoader(USER_LOADER_ID);
        mUserChangedReceiver.unregister();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Without a server ID, the query matches rows whose server_id is NULL; otherwise it
        // selects that ID, passed as a bind argument rather than joined into the selection text.
        String ownerId = "";
        if (args != null) {
            ownerId = args.getString("extraUserServerId");
        }
        StringBuilder mRemindersSelection = new StringBuilder();
        return TextUtils.isEmpty(ownerId) ? new CursorLoader(getActivity(), User.CONTENT_URI,
                User.CONTENT_PROJECTION, "server_id IS NULL", null, null) : new CursorLoader(
                getActivity(), User.CONTENT_URI, User.CONTENT_PROJECTION, "server_id = ?",
                new String[] {
                    ownerId
                }, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            mUser = new User();
            mUser.restore(data);
            // Columns are read by fixed index into User.CONTENT_PROJECTION, so these positions
            // must change with any change to that projection.
            String nickname = data.getString(8);
            String avatar = data.getString(4);
            String lightingAccount = data.getString(14);
            ImageLoader.getInstance().displayImage(avatar, mPhoto, UserUtils.getImageOption());
            if (TextUtils.isEmpty(nickname)) {
                mUserName.setText(R.string.empty);
            } else {
                mUserName.setText(nickname);
            }
            // An empty account clears the field instead of leaving text from an earlier load.
            if (TextUtils.isEmpty(lightingAccount)) {
                mLightingAccount.setText("");
            } else {
                mLightingAccount.setText(lightingAccount);
            }
            UiUtilities.setVisibilitySafe(getActivity(), R.id.not_login_panel, View.GONE);
            UiUtilities.setVisibilitySafe(getActivity(), R.id.logged_in_panel, View.VISIBLE);
        } else {
            // An empty or null cursor means no user row matched; the portrait gets a null URI,
            // leaving the image options to decide what it shows.
            showNotLoggedIn();
            ImageLoader.getInstance().displayImage(null, mPhoto,
                UserUtils.getImageOption());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void reloadData() {
    }
}
