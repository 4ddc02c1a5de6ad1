/*
 * Shows the current user's archived tasks. onCreate finds the user from the latest stored server
 * ID, sets up the list with a footer and a TaskListAdapter that starts with no cursor, then starts
 * a CursorLoader. The loader queries ListTask rows with status 2 owned by that user. Its cursor is
 * swapped into the adapter when loading finishes and cleared on reset, and the loader is destroyed
 * in onDestroy.
 */
package com.velberia.lighting.ui.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskListAdapter;
import com.velberia.lighting.ui.view.TaskListView;
import com.velberia.lighting.utils.UiUtilities;

public class TaskArchivedActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int TASK_ARCHIVED_LOADER_ID = 1008 ;

    private TextView mUserName ;

    private TextView mLightingAccount ;

    private ImageView mPhoto ;

    private User mUser;

    private TaskListAdapter mAdapter;

    private TaskListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initLoader, because onCreateLoader reads mUser when the loader is first
        // created.
        initData();
        setContentView(R.layout.activity_archived_layout);
        ((TextView)findViewById(R.id.action_bar_title)).setText(R.string.archived);
        mListView = (TaskListView) findViewById(R.id.archived_list);
        final View footerView = LayoutInflater.from(this).inflate(R.layout.listview_foot_view, null);
        // On older Android versions addFooterView has to come before setAdapter.
        mListView.addFooterView(footerView);
        // Starts with no cursor; rows appear once onLoadFinished swaps one in.
        mAdapter = new TaskListAdapter(this, null);
        mListView.setAdapter(mAdapter);

        getSupportLoaderManager().initLoader(TASK_ARCHIVED_LOADER_ID, null, this);
    }

    private void showNotLoggedIn() {
        UiUtilities.setVisibilitySafe(this, R.id.not_login_panel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(this, R.id.logged_in_panel, View.GONE);
    }

    private void initView() {
        mUserName = (TextView) findViewById(R.id.person_name);
        mLightingAccount = (TextView) findViewById(R.id.light_account);
        mPhoto = (ImageView) findViewById(R.id.person_portrait);
    }

    private void initData() {
        String userString = MailPrefs.get(this).getLatestUserServerID();
        if (!TextUtils.isEmpty(userString)) {
            // Reloads only when no user is held or the server ID has changed, ignoring case; an
            // empty stored ID leaves mUser as it was.
            if (mUser == null || !userString.equalsIgnoreCase(mUser.mServerId)) {
                mUser = User.restoreContentWithServerId(this, userString);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back container and the title both close the screen.
        switch (v.getId()) {
            case R.id.navigation_back_container:
            case R.id.action_bar_title:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loader and its cursor when the activity goes away.
        getSupportLoaderManager().destroyLoader(TASK_ARCHIVED_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no user, or a null server ID, the owner argument is empty.
        String owner = "";
        if (null != mUser) {
            owner = Strings.nullToEmpty(mUser.mServerId);
        }
        // 查询当前用户已归档（status = 2）的任务
        return new CursorLoader(this, ListTask.CONTENT_URI, ListTask.CONTENT_PROJECTION,
                "status = ? AND owner = ?",
                new String[] {String.valueOf(2), owner},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The CursorLoader watches the content URI, so a change to the task rows reloads and
        // arrives here again.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor so it stops using it once the loader releases it.
        mAdapter.swapCursor(null);
    }
}
