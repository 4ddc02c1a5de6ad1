/*
 * Lets the logged-in user change their nickname. initData finds the user from the server id stored
 * in preferences and shows a not-logged-in panel when none is found. When a user is found, a
 * CursorLoader watches that user's row and fills the edit box with the current nickname, which
 * also becomes the baseline for enabling save. On save, the name is written to the local User
 * record first and then sent to the remote account service. A success status caches and saves
 * again, while any other reply restores the old name. The activity finishes right after sending,
 * so the callback runs against the user object it captured.
 */
package com.velberia.lighting.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.db.User;
import com.velberia.lighting.db.UserCache;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.lighting.utils.Utility;
import com.velberia.lighting.utils.WpsAccountUtils;
import com.velberia.logger.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RenameActivity extends BaseActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "RenameActivity";
    
    /**
     * Loader id, used to start the user loader in onCreate and to destroy it in onDestroy.
     */
    private static final int USER_LOADER_ID = 1006;

    private EditText mNewName;

    private User mUser;

    private TextView mTitle;

    private TextView mSave;

    private ImageView mDelete;

    /**
     * Nickname as loaded from the database, and the baseline for deciding whether save is enabled.
     */
    private String mOriginalNoteName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_layout);
        initView();
        initData();
        // onCreateLoader reads mUser.mServerId, so the loader starts only once a user was
        // resolved.
        if (mUser != null) {
            getSupportLoaderManager().initLoader(USER_LOADER_ID, null, this);
        }

    }

    private void initView() {
        mTitle = (TextView)findViewById(R.id.action_bar_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.change_user_name);
        mNewName = (EditText)findViewById(R.id.name);
        mNewName.requestFocus();
        CommonUtil.showKeyboard(this, mNewName);
        mNewName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
                    // Length is capped at 30 through the helper. When it shortens the text, the
                    // tail is deleted and the cursor moved to the end.
                    String textAfter = CommonUtil.subMaxCountString(s.toString(), 30);
                    if (!textAfter.equals(s.toString())) {
                        s.delete(textAfter.length(), s.length());
                        mNewName.setText(s);
                        mNewName.setSelection(mNewName.getText().length());
                    }
                    String newName = mNewName.getText().toString();
                    // Save is enabled only for a non-empty name that differs from the loaded one.
                    // Setting the loaded name in onLoadFinished passes through here and leaves
                    // save disabled.
                    if (TextUtils.isEmpty(newName)
                            || newName.equals(mOriginalNoteName)) {
                        mSave.setEnabled(false);
                    } else {
                        mSave.setEnabled(true);
                    }
                }
        });
        mSave = (TextView)findViewById(R.id.save);
        mSave.setVisibility(View.VISIBLE);
        mDelete = (ImageView)findViewById(R.id.delete_all);
        UiUtilities.setOnClickListenerSafe(this, R.id.person_info, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.todo_record, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.todo_set, this);
        UiUtilities.setOnClickListenerSafe(this, R.id.save, this);
        UiUtilities.setClearableEditText(mNewName, mDelete);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        CommonUtil.hideKeyboard(mNewName);
    }

    private void initData() {
        String latestUserServerID = MailPrefs.get(this).getLatestUserServerID();
        if (!TextUtils.isEmpty(latestUserServerID)) {
            // The user is reloaded only when none is held or the stored server id points at a
            // different user.
            if (mUser == null || !latestUserServerID.equalsIgnoreCase(mUser.mServerId)) {
                mUser = User.restoreContentWithServerId(this, latestUserServerID);
            }

            // A stored id with no matching user row is cleared, so the next check treats the app
            // as logged out.
            if (mUser == null) {
                MailPrefs.get(this).setLatestUserServerID(null);
                showNotLoggedIn();
            } 
        } else {
            showNotLoggedIn();
        }

    }
    
    private void showNotLoggedIn() {
        UiUtilities.setVisibilitySafe(this, R.id.not_login_panel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(this, R.id.name, View.GONE);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_info:
                // The login screen opens only when no user server id is stored.
                if (TextUtils.isEmpty(MailPrefs
                        .get(mContext).getLatestUserServerID())) {
                    mContext.startActivity(new Intent(mContext,
                            LoginActivity.class)
                            .setPackage(mContext.getPackageName()));
                }
                break;
                
            case R.id.navigation_back_container:
                this.finish();
                break;
            case R.id.save:
                // The trimmed name is checked, so a name of only spaces is rejected as empty.
                String newName = mNewName.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    LogUtils.w(TAG, "Name shouldn't be empty!");
                    break;
                }
                // The match ignores case, so changing only letter case is not sent.
                if (!TextUtils.isEmpty(mUser.mNickName)
                        && newName
                        .equalsIgnoreCase(mUser.mNickName)) {
                    LogUtils.w(TAG, "The same name!");
                    break;
                }
                // The old name is captured so the failure callback can put it back.
                final String oldName = mUser.mNickName;
                mUser.mNickName = newName;
                HashMap<String, String> map = CommonUtil
                        .buildUpdateWpsUserParams(mUser.mWpsUserId,
                                mUser.mNickName);
                // The local record is written before the network call, so the new name shows at
                // once and is rolled back if the server rejects it.
                mUser.saveOrUpdate(mContext);
                WpsAccountUtils.updateWpsInfo(mContext,
                        WpsAccountUtils.getUpdateUserUri(mUser.mWpsUserId),
                        map, new WpsAccountUtils.WpsCallBack() {

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            result);
                                    String status = jsonObject
                                            .getString("result");

                                    // Only status "ok" refreshes the cache and saves again. Other
                                    // statuses and parse errors roll back through onFailed.
                                    if (!TextUtils.isEmpty(status)) {
                                        if (status.equals("ok")) {
                                            UserCache.getInstance()
                                                    .put(mUser.mServerId, mUser);
                                            mUser.saveOrUpdate(RenameActivity.this);
                                            return;
                                        }
                                    }
                                    onFailed(result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    onFailed(result);
                                }
                            }

                            @Override
                            public void onFailed(String result) {
                                mUser.mNickName = oldName;
                                mUser.saveOrUpdate(mContext);
                                Utility.showToast(mContext,
                                        R.string.toast_updatenick_fail);
                            }
                        }, 0);
                // The activity closes without waiting for the reply.
                this.finish();
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(USER_LOADER_ID);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the row whose server_id matches the current user, so later changes to that row
        // reach onLoadFinished again.
        return new CursorLoader(RenameActivity.this, User.CONTENT_URI,
                User.CONTENT_PROJECTION, "server_id = ?", new String[] {
                        mUser.mServerId }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            // The user is restored again so mUser reflects the freshly loaded row, not the earlier
            // copy.
            mUser = User.restoreContentWithServerId(RenameActivity.this, mUser.mServerId);
            // column 8 of User.CONTENT_PROJECTION holds the nick name
            mOriginalNoteName = Strings.nullToEmpty(data.getString(8));
            mNewName.setText(mOriginalNoteName);
            mNewName.setSelection(mNewName.getText().length());
        }
        
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
