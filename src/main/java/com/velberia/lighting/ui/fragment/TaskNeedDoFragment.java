/*
 * Lists the current user's tasks with status below 1, with tasks that have an upcoming reminder
 * placed first. reloadData runs the query on the calling thread through
 * CursorLoader.loadInBackground. Each call builds a new adapter, installs it on the list, and
 * closes the cursor of the previous adapter. Pull-to-refresh starts the sync service when logged
 * in and hides the spinner after two seconds. Hiding or pausing the fragment calls
 * Task.finishAllDonePending.
 */
package com.velberia.lighting.ui.fragment;

import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskListAdapter;
import com.velberia.lighting.ui.view.CustomSwipeRefreshLayout;
import com.velberia.lighting.ui.view.SwipeHelper;
import com.velberia.lighting.ui.view.TaskListView;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;

import java.util.ArrayList;

public class TaskNeedDoFragment extends BaseTaskFragment implements SwipeHelper.MoveListener {
    private TaskListView mTaskListView;
    private ImageView mMoveImage;
    private TaskListAdapter mAdapter;
    /**
     * Each %time% is replaced with the current millis. Future reminders keep their time as the
     * key, past reminders above 1000 double it, and null, zero or negative reminders get three
     * times now. With now = 100, reminders at 150 and 90 and an empty one key as 150, 180 and 300,
     * in that order.
     */
    private static String ORDER_BY_STR = "status DESC, " +
            "CASE " +
            "WHEN reminder_time > %time% THEN reminder_time " +
            "WHEN  reminder_time <= %time% and reminder_time > 1000 THEN reminder_time*2 " +
            "WHEN reminder_time IS NULL THEN %time%*3 " +
            "WHEN reminder_time = 0 THEN %time%* 3 " +
            "WHEN reminder_time < 0 THEN %time%*3 " +
            "END ASC, _id ASC ";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.need_do_fragment, null);
        mMoveImage = (ImageView) rootView.findViewById(R.id.move_image);
        mTaskListView = (TaskListView) rootView.findViewById(R.id.need_do_content_listview);
        View footView = inflater.inflate(R.layout.listview_foot_view, null);
        final CustomSwipeRefreshLayout refreshLayout = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.refresh_view);
        mTaskListView.setRefreshLayout(refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.yellow_color);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the login check fails, no sync is started and the spinner is stopped at
                // once.
                if (!CommonUtil.loginCheck(getActivity())) {
                    refreshLayout.setRefreshing(false);
                } else {
                    CommonUtil.startSyncService(getActivity());
                    // The spinner is cleared after a fixed 2000 ms, whether or not the sync has
                    // finished.
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    }, 2000);
                }
            }
        });
        // The footer is added here, before reloadData calls setAdapter, which keeps the order
        // ListView needs.
        mTaskListView.addFooterView(footView, null, false);
        return rootView;
    }

    @Override
    protected void reloadData() {
        // Keeps rows with status below 1, and drops rows whose sync_flag is 3.
        StringBuilder selection = new StringBuilder("status<? AND sync_flag!=? ");
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(String.valueOf(1));
        selectionArgs.add(String.valueOf(3));
        String currentUser = MailPrefs.get(this.getActivity()).getLatestUserServerID();
        selection.append(" AND ");
        if (TextUtils.isEmpty(currentUser)) {
            selection.append("owner IS NULL ");
        } else {
            selection.append("owner =? ");
            selectionArgs.add(currentUser);
        }
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                ListTask.CONTENT_URI,
                ListTask.CONTENT_PROJECTION,
                selection.toString(),
                selectionArgs.toArray(new String[0]),
                ORDER_BY_STR.replace("%time%", String.valueOf(System.currentTimeMillis())));
        Cursor taskCursor = null;
        // If the query throws, or returns null so that moveToFirst throws, taskCursor stays null
        // and the adapter is built with no cursor.
        try {
            taskCursor = cursorLoader.loadInBackground();
            taskCursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final TaskListAdapter adapter = new TaskListAdapter(getActivity(), taskCursor, false);
        adapter.setListView(mTaskListView);
        adapter.setItemAnimationParam(mMoveImage, TaskListAdapter.SortMode.NEED_DONE, this);
        // The old cursor is taken before the list switches adapters. It is closed only after the
        // new adapter is in place, and only if it is a different, still-open cursor.
        Cursor oldCursor = mAdapter != null ? mAdapter.getCursor() : null;
        mTaskListView.setAdapter(adapter);
        mAdapter = adapter;
        if (oldCursor != null && oldCursor != taskCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
        mTaskListView.setMoveListener(this);
        // The listener captures this call's adapter, so each reload replaces it to keep clicks
        // reading the current cursor. Column 0 is taken as the task id.
        mTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.getCursor().moveToPosition(position);
                long taskId = adapter.getCursor().getLong(0);
                UiUtilities.startNewTask(getActivity(), taskId, null);
            }
        });
    }

    @Override
    public void scrollLeft(int position) {

    }

    @Override
    public void scrollRight(int position) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the fragment becomes hidden. The null check covers a fragment already
        // detached from its activity.
        if (hidden) {
            if (getActivity() != null) {
                Task.finishAllDonePending(getActivity());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also runs on every pause, so pending completions are handled even if the fragment is
        // never hidden.
        if (getActivity() != null) {
            Task.finishAllDonePending(getActivity());
        }
    }
}
