/*
 * Shows one month as a grid of days backed by a DateAdapter, and uses cursor loaders to give that
 * adapter the holiday rows and the set of days that have tasks. onCreateView builds the adapter
 * from the date given to setInitDate, so that call must come first, and the task query later reads
 * the adapter's visible start and end times. reloadData restarts the holiday loader every time,
 * and also a task loader keyed by hashCode() when the SHOW_EVENT_FLAG argument is true. A tap on a
 * cell marks that date in the adapter and passes it to the DatePickerListener.
 */
package com.velberia.lighting.ui.view.calendar;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.GridView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Holiday;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.preferences.MailPrefs;
import com.velberia.lighting.ui.fragment.BaseTaskFragment;
import com.velberia.logger.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MonthFragment extends BaseTaskFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MonthFragment";

    /**
     * Flag to show dot under those marked days(those days who have tasks)
     */
    public static final String SHOW_EVENT_FLAG = "showEventFlag";
    // loader id
    private static final int LOADER_ID_HOLIDAY = 1001;
    private static final int LOADER_ID_TASKS = 1002;

    private GridView mDateGridView;

    /**
     * Defaults to the moment the fragment is created, so a fragment that never gets setInitDate
     * builds its grid around now.
     */
    private Date mInitDate = new Date();
    private DatePickerListener mListener;

    private boolean mShowEventFlag;
    private DateAdapter mAdapter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must have been set before the view is created; the pager adapter does
        // this, and a missing key reads as false.
        mShowEventFlag = getArguments().getBoolean(SHOW_EVENT_FLAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAccountChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The holiday loader has no selection and returns every row; any other id, including the
        // hashCode() task id, builds the filtered task query below.
        if (id == LOADER_ID_HOLIDAY) {
            return new CursorLoader(getActivity(), Holiday.CONTENT_URI, Holiday.CONTENT_PROJECTION,
                    null, null, null);
        }
        String ownerId = MailPrefs.get(getActivity()).getLatestUserServerID();
        StringBuilder selection = new StringBuilder();
        // Stores the owner this query was built for in the inherited field, so the base class can
        // compare it with the latest account.
        loadedUserId = ownerId;
        ArrayList<String> selectionArgs = new ArrayList<>();
        // A null or empty owner matches only rows whose owner column is NULL, and no argument is
        // added for it.
        if (TextUtils.isEmpty(ownerId)) {
            selection.append("owner IS NULL ");
        } else {
            selection.append("owner = ? ");
            selectionArgs.add(ownerId);
        }
        // Placeholder order must match selectionArgs: owner (only when present), start, end, sync
        // flag, status.
        selection.append(" AND reminder_time >= ? AND reminder_time <= ? ");
        selection.append(" AND sync_flag!=?");
        selection.append(" AND status == ?");
        // The range comes from the adapter, so onCreateView must have run before this loader is
        // created. With owner "u1" the arguments are ["u1", start, end, "3", "0"]; with no owner
        // the first entry is dropped.
        selectionArgs.add(String.valueOf(mAdapter.getSeenStartTime()));
        selectionArgs.add(String.valueOf(mAdapter.getSeenEndTime()));
        selectionArgs.add(String.valueOf(3));
        selectionArgs.add(String.valueOf(0));

        return new CursorLoader(getActivity(), ListTask.CONTENT_URI, Task.CONTENT_PROJECTION,
                selection.toString(), selectionArgs.toArray(new String[0]), null);
    }

    /**
     * Maps each holiday's mTime, parsed as a long, to the holiday. Rows with an empty or
     * non-numeric time are skipped. A null cursor gives null rather than an empty map, and any
     * other exception ends the loop, keeping the rows read so far.
     */
    private Map<Long, Holiday> getHolidays(Cursor cursor) {
        Map<Long, Holiday> holidays = null;
        if (cursor != null) {
            holidays = new HashMap<>();

            try {
                Holiday holiday;
                while (cursor.moveToNext()) {
                    holiday = new Holiday();
                    holiday.restore(cursor);

                    if (!TextUtils.isEmpty(holiday.mTime)) {
                        try {
                            holidays.put(Long.valueOf(holiday.mTime), holiday);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {

            }
        }

        return holidays;
    }

    /**
     * Collects one key per task, the value DateUtils.clearTime gives for its reminder time, so
     * tasks that share a key add only one entry. A null cursor gives null.
     */
    private Set<Long> getTasks(Cursor cursor) {
        Set<Long> tasks = null;
        if (cursor != null) {
            tasks = new HashSet<>();

            try {
                Task task;
                while (cursor.moveToNext()) {
                    task = new Task();
                    task.restore(cursor);

                    Date date;
                    try {
                        date = new Date(task.mRemindTime);
                        Date result = DateUtils.clearTime(date);
                        tasks.add(result.getTime());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tasks;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the holiday id is fixed; every other id, such as the hashCode() task loader, is
        // treated as task data.
        int id = loader.getId();
        LogUtils.w(TAG, "loader_id_tasks:" + id);
        if (id == LOADER_ID_HOLIDAY) {
            mAdapter.setHolidays(getHolidays(data));
            return;
        }
        Set<Long> tasks = getTasks(data);
        mAdapter.setTasks(tasks);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int id = loader.getId();
        switch (id) {
            case LOADER_ID_HOLIDAY:
                break;
            case LOADER_ID_TASKS:
                break;
            default:
                LogUtils.w(TAG, "invalid loader id: " + id);
                break;
        }
    }

    /**
     * Returns an empty container; the no-argument getTasks below is used to seed the adapter
     * before any load finishes.
     */
    private Map<Long, Holiday> getHolidays() {

        Map<Long, Holiday> holidays = new HashMap<>();

        return holidays;
    }

    private Set<Long> getTasks() {
        Set<Long> tasks = new HashSet<>();

        return tasks;
    }

    /**
     * Takes effect only if called before onCreateView, where the date is copied into the adapter.
     */
    public void setInitDate(Date date) {
        mInitDate = date;
    }

    public void setDateChosenListener(DatePickerListener listener) {
        mListener = listener;
    }

    @Override
    public void onDestroyView() {

        LogUtils.w(TAG, "loader destroy: " + hashCode());
        // Destroys the task loader registered under hashCode() in reloadData; the holiday loader
        // is not destroyed here.
        getLoaderManager().destroyLoader(hashCode());
        super.onDestroyView();
    }

    /**
     * Marks the date in the adapter, redraws the grid, then notifies the listener. Grid taps and
     * the picker's today button both come through here.
     */
    public void setChosenDate(Date date) {
        mAdapter.setChosenDate(date);
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onChooseDate(date);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.month_fragment, null);
        mDateGridView = (GridView) view.findViewById(R.id.month_fragment_grid_view);
        // ColorDrawable(0) is fully transparent, so the grid's default press highlight is not
        // drawn.
        mDateGridView.setSelector(new ColorDrawable(0));

        // Copied so that the adapter does not share the Date object held in mInitDate.
        Date date = new Date(mInitDate.getTime());

        mAdapter = new DateAdapter(date, getActivity());
        // Starts with an empty task set until the task loader delivers.
        mAdapter.setTasks(getTasks());
        mDateGridView.setAdapter(mAdapter);
        mDateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Date chosenDate = ((DateAdapter.DateItem) mAdapter.getItem(position)).date;
                MonthFragment.this.setChosenDate(chosenDate);
            }
        });

        return view;
    }

    @Override
    protected void reloadData() {
        // restartLoader drops earlier results, so each reload queries again with the current
        // account and visible range.
        getLoaderManager().restartLoader(LOADER_ID_HOLIDAY, null, this);
        if (mShowEventFlag) {
            LogUtils.w(TAG, "create loader_id_task: " + hashCode());
            // hashCode() serves as the loader id, so every page in the pager gets its own loader.
            // onLoadFinished tells only the holiday loader apart.
            getLoaderManager().restartLoader(hashCode(), null, this);
        }
    }

    public interface DatePickerListener {
        void onChooseDate(Date date);
    }
}
