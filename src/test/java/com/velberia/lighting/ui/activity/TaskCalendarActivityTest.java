/*
 * Checks TaskCalendarActivity's month grid and day list, and MonthView on its own, using tasks and
 * holidays saved on days of the current month. The test days are chosen relative to today so they
 * never fall on it and never fall on each other. Cells are found through the adapter of the
 * pager's current page. Taps and the swipe go through the real GridView and touch dispatch. The
 * main looper is idled after each step so that posted updates are applied.
 */
package com.velberia.lighting.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.TestServer;
import com.velberia.lighting.db.Holiday;
import com.velberia.lighting.db.ListTask;
import com.velberia.lighting.db.Task;
import com.velberia.lighting.ui.view.calendar.DateAdapter;
import com.velberia.lighting.ui.view.calendar.DateUtils;
import com.velberia.lighting.ui.view.calendar.MonthView;
import com.velberia.lighting.ui.view.calendar.TodoDatePicker;
import com.velberia.lighting.utils.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TaskCalendarActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Object server = TestServer.get();
    /**
     * Read once per test instance, and JUnit builds a new instance for each test.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    /** Two days of this month other than today. */
    private final int taskDay = today == 12 ? 13 : 12;
    /**
     * The 20th unless today is the 20th, then the 21st; for example, on the 20th holidayDay is 21.
     * Both values lie apart from the task days 12 and 13.
     */
    private final int holidayDay = today == 20 ? 21 : 20;

    /**
     * Keeps the current year, month, seconds and milliseconds; only the day, hour and minute are
     * set. For example, day(12, 9) is 09:00 and a few seconds on the 12th of this month.
     */
    private static Date day(int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    private void saveTask(String title, int dayOfMonth, int status) {
        Task task = new Task();
        task.mTitle = title;
        task.mRemindTime = day(dayOfMonth, 9).getTime();
        task.mStatus = status;
        task.mCreateTime = System.currentTimeMillis();
        task.save(app, Task.CONTENT_URI);
    }

    private TaskCalendarActivity open() {
        TaskCalendarActivity activity = Robolectric.buildActivity(TaskCalendarActivity.class).setup().get();
        // Idles once more after setup so that loads queued during creation have filled the grid
        // and list.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static GridView month(TaskCalendarActivity activity) {
        TodoDatePicker picker = (TodoDatePicker) activity.findViewById(R.id.date_picker);
        View pager = picker.findViewById(R.id.date_picker_date_browse);
        // getPrimaryItem is the pager's current month page, and its view is that month's grid.
        return (GridView) ((TodoDatePicker.MyViewPagerAdapter) ((android.support.v4.view.ViewPager) pager)
                .getAdapter()).getPrimaryItem().getView();
    }

    /** The cell of the day in the shown month. */
    private static View cell(GridView grid, int dayOfMonth) {
        // Positions are checked in adapter order. thisMonth skips the padding days of the
        // neighbouring months, whose day numbers can repeat the wanted one.
        for (int i = 0; i < grid.getCount(); i++) {
            DateAdapter.DateItem item = (DateAdapter.DateItem) grid.getItemAtPosition(i);
            if (item.thisMonth && item.day == dayOfMonth) {
                // Converts the adapter position to a child index; getChildAt returns null if that
                // position is not laid out.
                return grid.getChildAt(i - grid.getFirstVisiblePosition());
            }
        }
        // Null when the day is not in the shown month; the callers then fail on the null cell.
        return null;
    }

    private static void tap(GridView grid, int dayOfMonth) {
        View cell = cell(grid, dayOfMonth);
        // The position is rebuilt from the child index so the click reports the same position the
        // adapter uses.
        grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void monthMarksDaysWithTasksAndHolidays() {
        saveTask("Dentist", taskDay, Task.STATUS_NORMAL);
        Holiday holiday = new Holiday();
        // The holiday is stored as the day's midnight in milliseconds, written as a string.
        holiday.mTime = String.valueOf(DateUtils.clearTime(day(holidayDay, 0)).getTime());
        holiday.mState = Holiday.STATE_DAY_OFF;
        holiday.save(app);

        GridView grid = month(open());
        // The 25th, or the 26th when today is the 25th, so it is neither today nor a test day.
        int plainDay = today == 25 ? 26 : 25;
        assertEquals(View.VISIBLE, cell(grid, taskDay).findViewById(R.id.has_tasks).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, holidayDay).findViewById(R.id.has_tasks).getVisibility());
        // The marker is hidden with INVISIBLE rather than GONE on a plain day, and the assertion
        // requires exactly that.
        assertEquals(View.INVISIBLE, cell(grid, plainDay).findViewById(R.id.has_tasks).getVisibility());
    }

    @Test
    public void tappedDayListsItsOpenTasks() {
        saveTask("Dentist", taskDay, Task.STATUS_NORMAL);
        saveTask("Buy flowers", taskDay, Task.STATUS_DONE);
        saveTask("Gym", holidayDay, Task.STATUS_NORMAL);
        TaskCalendarActivity activity = open();
        tap(month(activity), taskDay);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Footer rows are left out of the count. Only the open task of taskDay may be listed: the
        // done task and the task on the other day are excluded.
        assertEquals(1, list.getCount() - list.getFooterViewsCount());
        ListTask shown = new ListTask();
        // The list's items are cursor rows; restore reads the current row into a ListTask.
        shown.restore(((android.database.Cursor) list.getItemAtPosition(0)));
        assertEquals("Dentist", shown.getTitle());
    }

    @Test
    public void monthViewGivenADateShowsThatDatesMonth() {
        Calendar target = Calendar.getInstance();
        target.add(Calendar.MONTH, 3);
        MonthView month = new MonthView(app);
        month.setInitDate(target.getTime());
        GridView grid = (GridView) month.findViewById(R.id.month_fragment_grid_view);
        // Position 15 lies in the third row of the grid, past the first row where days of the
        // previous month can pad. Date.getMonth is zero-based like Calendar.MONTH, so April gives
        // 3 on both sides.
        Date shown = ((DateAdapter.DateItem) grid.getAdapter().getItem(15)).date;
        assertEquals(target.get(Calendar.MONTH), shown.getMonth());
    }

    @Test
    public void swipingLeftShowsTheNextMonth() {
        TaskCalendarActivity activity = open();
        View pager = activity.findViewById(R.id.date_picker_date_browse);
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The swipe starts at 90% of the width. Eight moves step 10% every 50 ms, and the lift
        // comes at 10% after 450 ms, making a leftward drag of 80% of the width.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE,
                    pager.getWidth() * (0.9f - i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
        // Gives the pager a second of looper time to settle on the next page.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        Calendar next = Calendar.getInstance();
        // Adding one month keeps the month correct even on a 31st, because Calendar clamps the day
        // to the next month's last day.
        next.add(Calendar.MONTH, 1);
        assertEquals(CommonUtil.getCustomMonthYearStringFromDate(app, next.getTime()),
                ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
        Date chosen = ((TodoDatePicker) activity.findViewById(R.id.date_picker)).getChosenDate();
        assertEquals(next.get(Calendar.MONTH), chosen.getMonth());
    }
}
