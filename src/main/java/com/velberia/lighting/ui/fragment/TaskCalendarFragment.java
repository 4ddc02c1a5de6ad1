/*
 * Shows the current user's top-level tasks with status 0 whose reminder falls on one day, below a
 * date strip whose taps pick the day. onCreateView builds the picker, adapter and list, then calls
 * reloadData, which restarts the loader for the start of today. DateItemClick restarts the same
 * loader id with the clicked day instead. onCreateLoader turns the start time into a one-day
 * query, and onLoadFinished and onLoaderReset swap the result into the single adapter. The loader
 * is registered on the activity's loader manager, not the fragment's, so onDestroy destroys it by
 * hand.
 */
package com.velberia.lighting.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.adapter.TaskListAdapter;
import com.velberia.lighting.ui.view.SwipeHelper;
import com.velberia.lighting.ui.view.TaskListView;
import com.velberia.lighting.ui.view.calendar.DateUtils;
import com.velberia.lighting.ui.view.calendar.TodoDatePicker;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TaskCalendarFragment extends BaseTaskFragment implements LoaderManager.LoaderCallbacks<Cursor>,

        TodoDatePicker.IDateChangedListener, SwipeHelper.MoveListener {
    private static final String TAG = "TaskCalendarFragment";
    private TaskListAdapter mAdapter;
    private TaskListView mListView;
    private TextView mTitle;
    private static final int LOADER_ID_TASK = 1003;
    private static final String EXTRA_START_TIME = "startTime";
    private TodoDatePicker mDatePicker;


    /**
     * Delegates to the picker, so it only works after onCreateView has assigned mDatePicker.
     */
    public Date getChosenDate() {
        return mDatePicker.getChosenDate();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_task_calendar, null);
        mDatePicker = (TodoDatePicker) v.findViewById(R.id.date_picker);
        Date date = new Date();
        mDatePicker.setInitialDate(date);
        mDatePicker.initView(getActivity().getSupportFragmentManager());
        mDatePicker.setDateItemClickListener(this);
        mAdapter = new TaskListAdapter(getActivity(), null);
        mAdapter.setItemAnimationParam((ImageView) v.findViewById(R.id.move_image), TaskListAdapter.SortMode.CALENDAR, this);
        mListView = (TaskListView) v.findViewById(R.id.list);
        View footView = inflater.inflate(R.layout.listview_foot_view, null);
        // Footers are added before setAdapter, as ListView requires on older platform versions.
        // Passing false makes the footer unselectable, so clicks reach only cursor rows.
        mListView.addFooterView(footView, null, false);
        mListView.setAdapter(mAdapter);
        mListView.setMoveListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits after the rows and cannot be clicked, so position maps straight
                // to a cursor row. Column 0 of ListTask.CONTENT_PROJECTION is read as the task id.
                mAdapter.getCursor().moveToPosition(position);
                long taskId = mAdapter.getCursor().getLong(0);
                UiUtilities.startNewTask(getActivity(), taskId, null);
            }
        });
        mAdapter.setListView(mListView);
        mTitle = (TextView) v.findViewById(R.id.action_bar_title);
        mTitle.setText(CommonUtil.getCustomMonthYearStringFromDate(getActivity(), date));
        v.findViewById(R.id.navigation_back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Runs last because reloadData writes to mTitle and mDatePicker, which are only assigned
        // above.
        reloadData();
        return v;
    }

    @Override
    protected void reloadData() {
        Bundle args = new Bundle();
        // Always starts from the current time, not from the picker's chosen date, so a reload
        // jumps the list back to today.
        Date date = new Date();
        date = DateUtils.clearTime(date);
        args.putLong(EXTRA_START_TIME, date.getTime());
        // restartLoader drops any running loader with this id and builds a new one from these args
        // through onCreateLoader.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_TASK, args, this);
        mTitle.setText(CommonUtil.getCustomMonthYearStringFromDate(getActivity(), date));
        mDatePicker.checkAccountChange();
    }

    @Override
    public void onDestroy() {
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID_TASK);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With null args both bounds stay -1 and the else branch below lists every matching task
        // with no date limit.
        long startTime = -1;
        long endTime = -1;
        if (args != null) {
            startTime = args.getLong(EXTRA_START_TIME);
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(startTime);
            // Adding one calendar day, rather than 86,400,000 ms, keeps the end at the same clock
            // time on days with a daylight-saving shift.
            end.add(Calendar.DAY_OF_MONTH, 1);
            endTime = end.getTimeInMillis();
        }
        String currentUser = MailPrefs.get(this.getActivity()).getLatestUserServerID();
        // Records which user this query was built for in the inherited loadedUserId.
        loadedUserId = currentUser;
        StringBuilder selection;
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (startTime != -1) {
            // Half-open window [start, end): a start at midnight plus one calendar day ends at the
            // next midnight, which is excluded. Only top-level tasks, with both parent ids 0, are
            // listed.
            selection = new StringBuilder("localParentId=0 AND parent_id=0 AND reminder_time >= ? AND reminder_time < ?  AND sync_flag!=? AND status == ? ");
            selectionArgs.add(String.valueOf(startTime));
            selectionArgs.add(String.valueOf(endTime));
        } else {
            selection = new StringBuilder("sync_flag!=? AND status == ? ");
        }
        // These two values fill the sync_flag and status placeholders, which come after the range
        // placeholders in both selections. The order in which they are added must match.
        selectionArgs.add(String.valueOf(3));
        selectionArgs.add(String.valueOf(0));
        //owner
        selection.append(" AND ");
        // A null or empty user id is matched with IS NULL and adds no argument, so the placeholder
        // count still equals the argument count.
        if (TextUtils.isEmpty(currentUser)) {
            selection.append("owner IS NULL ");
        } else {
            selection.append("owner =? ");
            selectionArgs.add(currentUser);
        }
        return new CursorLoader(getActivity(),
                ListTask.CONTENT_URI,
                ListTask.CONTENT_PROJECTION,
                selection.toString(),
                selectionArgs.toArray(new String[0]),
                "status ASC ,reminder_time ASC ,_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it. The CursorLoader owns the
        // cursors and closes them itself.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }


    @Override
    public void monthChoose(Date date) {

    }

    @Override
    public void DateItemClick(Date date) {
        // Only the month and year of the clicked date go into the title. The query below uses the
        // full day.
        mTitle.setText(CommonUtil.getCustomMonthYearStringFromDate(getActivity(), date));
        Bundle args = new Bundle();
        long selectedDate = DateUtils.clearTime(date).getTime();
        args.putLong(EXTRA_START_TIME, selectedDate);
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_TASK, args, this);
    }

    @Override
    public void scrollLeft(int position) {

    }

    @Override
    public void scrollRight(int position) {

    }
}
