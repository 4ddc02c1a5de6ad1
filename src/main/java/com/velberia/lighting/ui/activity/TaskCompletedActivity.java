/*
 * Shows a swipe-enabled list of tasks for the current user, loaded from the ListTask content
 * provider through a CursorLoader. initData picks the user before the loader starts, and
 * onCreateLoader builds the query from that user's server ID. Load results are swapped into
 * TaskListAdapter. A click opens the task whose ID is in column 0. The adapter gets this activity
 * as IAnimationStatus and sets mItemAnimating while a row animates, and dispatchTouchEvent
 * swallows all touches while that flag is set.
 */
package com.velberia.lighting.ui.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.velberia.lighting.R;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.User;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskListAdapter;
import com.velberia.lighting.ui.view.IAnimationStatus;
import com.velberia.lighting.ui.view.SwipeHelper;
import com.velberia.lighting.ui.view.TaskListView;
import com.velberia.lighting.utils.UiUtilities;

public class TaskCompletedActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,SwipeHelper.MoveListener, IAnimationStatus {

    /**
     * Identifies this activity's loader for initLoader and destroyLoader.
     */
    private static final int TASK_ARCHIVED_LOADER_ID = 1008;
    private Activity mActivity;
    private TaskListView mListView;
    private TaskListAdapter mAdapter;
    private User mUser;
    private ImageView mPhoto;
    private TextView mUserName;
    private TextView mLightingAccount;
    /**
     * Written by the adapter through setItemAnimationFlag and read by dispatchTouchEvent.
     */
    private boolean mItemAnimating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initLoader, because onCreateLoader reads mUser to choose the query.
        initData();
        setContentView(R.layout.activity_archived_layout);
        TextView actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.completed);
        mActivity = this;
        mListView = (TaskListView) findViewById(R.id.archived_list);
        View footView = LayoutInflater.from(this).inflate(R.layout.listview_foot_view, null);
        // The footer is added before setAdapter, as older ListView versions require.
        mListView.addFooterView(footView);
        mListView.setMoveListener(this);
        mAdapter = new TaskListAdapter(this, null);
        mAdapter.setListView(mListView);
        // Passing this as the animation listener lets the adapter drive mItemAnimating.
        mAdapter.setItemAnimationParam((ImageView) findViewById(R.id.move_image),
                TaskListAdapter.SortMode.ARCHIVED, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = mAdapter.getCursor();
                // A click on the footer has a position past the last row; with 5 tasks the footer
                // is at position 5, moveToPosition(5) returns false, and nothing opens.
                if (cursor == null || !cursor.moveToPosition(position)) {
                    return;
                }
                // Column 0 of ListTask.CONTENT_PROJECTION is read as the task ID.
                long taskId = cursor.getLong(0);
                UiUtilities.startNewTask(mActivity, taskId, null);
            }
        });
        getSupportLoaderManager().initLoader(TASK_ARCHIVED_LOADER_ID, null, this);
    }

    private void initView() {
        mUserName = (TextView) findViewById(R.id.person_name);
        mLightingAccount = (TextView) findViewById(R.id.light_account);
        mPhoto = (ImageView) findViewById(R.id.person_portrait);
    }

    private void showNotLoggedIn() {
        UiUtilities.setVisibilitySafe(this, R.id.not_login_panel, View.VISIBLE);
        UiUtilities.setVisibilitySafe(this, R.id.logged_in_panel, View.GONE);
    }

    private void initData() {
        String userString = MailPrefs.get(this).getLatestUserServerID();
        // The user row is reloaded only when the stored ID is non-empty and differs from mUser's
        // ID, compared ignoring case; otherwise mUser is kept, and it stays null when no ID is
        // stored.
        if(!TextUtils.isEmpty(userString) && (mUser == null || !userString.equalsIgnoreCase(mUser.mServerId))) {
            mUser = User.restoreContentWithServerId(this, userString);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_title:
            case R.id.navigation_back_container:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the loader by the same ID used in initLoader.
        getSupportLoaderManager().destroyLoader(TASK_ARCHIVED_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String owner = "";
        if (mUser != null) {
            owner = Strings.nullToEmpty(mUser.mServerId);
        }
        // For owner abc the final selection is "localParentId=0 AND parent_id=0 AND status > ? AND
        // owner = ? AND sync_flag < 3" with args ["0", "abc"].
        String selectionStr = "localParentId=0 AND parent_id=0 AND status > ? AND owner = ?";
        String[] selectionArgs = new String[]{String.valueOf(0), owner};
        // With no user the selection becomes "status > ? AND owner IS NULL AND sync_flag < 3" with
        // args ["0"], and it no longer restricts localParentId or parent_id.
        if (TextUtils.isEmpty(owner)) {
            selectionStr = "status > ? AND owner IS NULL";
            selectionArgs = new String[]{String.valueOf(0)};
        }

        // Appended in both cases, after the owner branch has picked the base selection.
        selectionStr += " AND sync_flag < 3";
        return new CursorLoader(this, ListTask.CONTENT_URI, ListTask.CONTENT_PROJECTION,
                selectionStr, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null drops the adapter's reference to the old cursor before the loader
        // releases it.
        mAdapter.swapCursor(null);

    }

    @Override
    public void scrollLeft(int position) {
        //not impl.
    }

    @Override
    public void scrollRight(int position) {
        //not impl
    }

    @Override
    public boolean getItemAnimationFlag() {
        return mItemAnimating;
    }

    @Override
    public void setItemAnimationFlag(boolean value) {
        mItemAnimating = value;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so no view receives touches until the adapter clears
        // the flag.
        return mItemAnimating ? true : super.dispatchTouchEvent(ev);
    }
}
