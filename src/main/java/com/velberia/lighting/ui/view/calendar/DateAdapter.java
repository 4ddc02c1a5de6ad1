/*
 * Supplies the cells of a six-week grid for one month, each a DateItem built once in the
 * constructor from the previous month's tail, the whole month and the next month's head. getView
 * draws each cell from that list, the chosen date, the task-day set and the holiday map: a circle
 * background marks the selected day and today, and other days get a lunar label, a festival name
 * and an indicator. Holidays and task days are keyed by the millisecond time of a cell's date.
 * setHolidays and setTasks redraw the grid, but setChosenDate does not.
 */
package com.velberia.lighting.ui.view.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.db.Holiday;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.LunarCalendarUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DateAdapter extends BaseAdapter {

    private Context mContext;

    private Date mChosenDate;

    private final Date mInitDate;

    /**
     * Six weeks of seven days is enough for any month, since at most 6 leading days plus 31 month
     * days makes 37.
     */
    private final int DATE_COUNT = 42;

    /**
     * Lookups use the exact millisecond of each cell's date, so a key for any other time on that
     * day never matches.
     */
    private Map<Long, Holiday> mHolidays = new HashMap<>();
    private Set<Long> mTasks = new HashSet<>();

    private ArrayList<DateItem> mDates = new ArrayList<DateItem>();

    private long mSeenStartTime;
    private long mSeenEndTime;

    public long getSeenStartTime() {
        return mSeenStartTime;
    }

    public long getSeenEndTime() {
        return mSeenEndTime;
    }

    /**
     * Only stores the reference, so nothing is redrawn until the next refresh, and later changes
     * to the passed Date show through.
     */
    public void setChosenDate(Date callback) {
        mChosenDate = callback;
    }

    public DateAdapter(Date date, Context context) {
        super();
        this.mContext = context;
        mInitDate = date;
        // Date years count from 1900 and months from 0, so they are converted here to a full year
        // and a 1-based month.
        initData(date.getYear() + 1900, date.getMonth() + 1, date);
    }

    public void setHolidays(Map<Long, Holiday> holidays) {
        // Entries are copied, so later changes to the caller's map are not seen; a null map makes
        // putAll throw, and setTasks behaves the same way with addAll.
        mHolidays.clear();
        mHolidays.putAll(holidays);
        notifyDataSetChanged();
    }

    public void setTasks(Set<Long> mTasks) {
        this.mTasks.clear();
        this.mTasks.addAll(mTasks);
        notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    private void initData(int year, int month, Date date) {

        // The chosen date is copied before date.setDate(1) below, so it keeps the original day.
        // Meanwhile date, which mInitDate also refers to, moves to the first of the month, and
        // only mInitDate's month is read afterwards.
        mChosenDate = new Date();
        mChosenDate.setTime(date.getTime());

        int thisMonthDayCount = DateUtils.getMonthDays(year, month);
        int lastMonth, lastYear, nextMonth, nextYear;
        // January's previous month is December of the prior year, and December's next month is
        // January of the following year.
        if (month == 1) {
            lastMonth = 12;
        } else {
            lastMonth = month - 1;
        }

        if (month == 1) {
            lastYear = year - 1;
        } else {
            lastYear = year;
        }

        if (month == 12) {
            nextMonth = 1;
        } else {
            nextMonth = month + 1;
        }

        if (month == 12) {
            nextYear = year + 1;
        } else {
            nextYear = year;
        }

        int lastMonthCount = DateUtils.getMonthDays(lastYear, lastMonth);

        // getDay() on the 1st gives its weekday with Sunday as 0, which equals the number of
        // leading cells, so rows start on Sunday. A 30-day month starting on Wednesday gets 3
        // leading cells, 30 current cells and 42 − 3 − 30 = 9 trailing cells.
        date.setDate(1);
        int lastMonthDayCouldSeeCount = date.getDay();
        int thisMonthDayCouldSeeCount = thisMonthDayCount;
        int nextMonthDayCouldSeeCount = DATE_COUNT - lastMonthDayCouldSeeCount - thisMonthDayCouldSeeCount;

        for (int i = 0; i < lastMonthDayCouldSeeCount; i++) {
            Date dateItem = new Date();
            dateItem = DateUtils.clearTime(dateItem);
            // The day is set to 1 before year and month so that a current day such as the 31st
            // cannot roll into the following month when the target month is shorter; the real day
            // is set last.
            dateItem.setDate(1);
            dateItem.setYear(lastYear - 1900);
            dateItem.setMonth(lastMonth - 1);
            // Leading days count back from the previous month's end: 31 days with 3 leading cells
            // gives 29, 30 and 31.
            dateItem.setDate(lastMonthCount - lastMonthDayCouldSeeCount + i + 1);
            mDates.add(new DateItem(dateItem, false, false,
                                    lastMonthCount - lastMonthDayCouldSeeCount + i + 1));
        }

        for (int i = 0; i < thisMonthDayCouldSeeCount; i++) {
            Date dateItem = new Date();
            dateItem = DateUtils.clearTime(dateItem);
            dateItem.setDate(1);
            dateItem.setYear(date.getYear());
            dateItem.setMonth(date.getMonth());
            dateItem.setDate(i + 1);
            mDates.add(new DateItem(dateItem, false, true, i + 1));
        }

        for (int i = 0; i < nextMonthDayCouldSeeCount; i++) {
            Date dateItem = new Date();
            dateItem = DateUtils.clearTime(dateItem);
            dateItem.setDate(1);
            dateItem.setYear(nextYear - 1900);
            dateItem.setMonth(nextMonth - 1);
            dateItem.setDate(i + 1);
            mDates.add(new DateItem(dateItem, false, false, i + 1));
        }

        mSeenStartTime = mDates.get(0).date.getTime();
        mSeenEndTime = mDates.get(mDates.size() - 1).date.getTime();
    }

    @Override
    public int getCount() {
        return DATE_COUNT;
    }

    @Override
    public Object getItem(int position) {
        // Null is returned only past the end of mDates, which initData fills to exactly getCount()
        // items.
        return (mDates != null && mDates.size() > position) ? mDates.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView != null) {
            vh = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.date_item,
                                                                null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        }

        AbsListView.LayoutParams layoutParams;
        int itemHeight = CommonUtil.dip2px(mContext, 48);
        layoutParams = new AbsListView.LayoutParams(itemHeight, itemHeight);
        convertView.setLayoutParams(layoutParams);
        DateItem dateItem = (DateItem) getItem(position);

        // Other-month cells stay in the grid as INVISIBLE, so weekday columns keep their places,
        // but they are still bound below.
        convertView.setVisibility((dateItem.thisMonth) ? View.VISIBLE
                                          : View.INVISIBLE);

        boolean isSelected = DateUtils.isSameDay(mChosenDate, dateItem.date);
        boolean needLunar = false;
        // Optional parts start hidden because a recycled view may still show them from an earlier
        // cell.
        vh.festival.setVisibility(View.INVISIBLE);
        vh.indicator.setVisibility(View.INVISIBLE);
        vh.lunarTextView.setVisibility(View.INVISIBLE);

        // A selected day's background is chosen by checking today first, then task day, then
        // neither. Among unselected days, today gets its own circle with or without tasks, and
        // only the remaining days get no background and the lunar, holiday and task marks.
        if (isSelected) {
            if (android.text.format.DateUtils.isToday(dateItem.date.getTime())) {
                vh.dateTextView.setBackgroundResource(R.drawable.circle_bg_today_selected);
            } else if (mTasks.contains(dateItem.date.getTime())) {
                vh.dateTextView.setBackgroundResource(R.drawable.circle_bg_has_event);
            } else {
                vh.dateTextView.setBackgroundResource(R.drawable.circle_bg_no_event);
            }
            vh.dateTextView.setTextColor(mContext.getResources()
                                                 .getColor(R.color.very_black));
        } else {
            if (android.text.format.DateUtils.isToday(mDates.get(position).date.getTime())) {
                if (mTasks.contains(mDates.get(position).date.getTime())) {
                    vh.dateTextView.setBackgroundResource(R.drawable.circle_bg_today);
                } else {
                    vh.dateTextView.setBackgroundResource(R.drawable.circle_bg_today_unselected_notask);
                }
            } else {
                vh.dateTextView.setBackgroundResource(0);
                needLunar = true;
            }
            vh.dateTextView.setTextColor(mContext.getResources()
                                                 .getColor(R.color.very_black));
        }

        // This month test overrides both text colours set above and greys every cell whose month
        // differs from mInitDate's.
        if (dateItem.date.getMonth() != this.mInitDate.getMonth()) {
            vh.dateTextView.setTextColor(mContext.getResources()
                                                 .getColor(R.color.account_settings_txt_color));
        } else {
            vh.dateTextView.setTextColor(mContext.getResources()
                                                 .getColor(R.color.very_black));
        }

        vh.dateTextView.setText(String.valueOf(mDates.get(position).day));
        vh.lunarTextView.setText(LunarCalendarUtil.getLunarDayString(mDates.get(position).date));

        if (needLunar) {
            vh.lunarTextView.setVisibility(View.VISIBLE);
            // Day-off and work-day holidays show the same indicator image, and a festival also
            // shows the holiday's name.
            if (!isSelected && mHolidays.containsKey(dateItem.date.getTime())) {
                Holiday hoiday = mHolidays.get(dateItem.date.getTime());
                if (hoiday.isDayOff()) {
                    vh.indicator.setVisibility(View.VISIBLE);
                    vh.indicator.setImageResource(R.drawable.icon_has_task);
                } else if (hoiday.isWorkDay()) {
                    vh.indicator.setVisibility(View.VISIBLE);
                    vh.indicator.setImageResource(R.drawable.icon_has_task);
                }else {
                    vh.indicator.setVisibility(View.INVISIBLE);
                }
                if (hoiday.isFestival()) {
                    vh.festival.setVisibility(View.VISIBLE);
                    vh.festival.setText(hoiday.mName);
                } else {
                    vh.festival.setVisibility(View.INVISIBLE);
                }
            } else {
                vh.indicator.setVisibility(View.INVISIBLE);
                vh.festival.setVisibility(View.INVISIBLE);
            }
            // On this-month days a task shows the indicator, and with no task it is hidden only if
            // no holiday entry set it above; other-month days never show it.
            if (dateItem.date.getMonth() == this.mInitDate.getMonth()) {
                convertView.setClickable(false);
                if (!isSelected && mTasks.contains(dateItem.date.getTime())) {
                    vh.indicator.setVisibility(View.VISIBLE);
                    vh.indicator.setImageResource(R.drawable.icon_has_task);
                } else if(!mHolidays.containsKey(dateItem.date.getTime())){
                    vh.indicator.setVisibility(View.INVISIBLE);
                }
            } else {
                vh.indicator.setVisibility(View.INVISIBLE);
                convertView.setClickable(true);
            }
            if(android.text.format.DateUtils.isToday(dateItem.date.getTime())){
                vh.indicator.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    private void updateItemUi(ViewHolder vh, int position) {
        switch (position) {
            default:
                break;
        }


    }

    /**
     * initData always passes false for clicked, sets thisMonth only for the current month's days,
     * and stores in day the number shown in the cell.
     */
    public class DateItem {
        public Date date;
        public boolean clicked = false;
        public boolean thisMonth = true;
        public int day = 1;

        public DateItem(Date date, boolean clicked, boolean thisMonth, int day) {
            this.date = date;
            this.day = day;
            this.clicked = clicked;
            this.thisMonth = thisMonth;
        }
    }

    /**
     * Looks up the cell's four child views once, when the cell is inflated, and is kept as that
     * view's tag for reuse.
     */
    public class ViewHolder {

        public TextView dateTextView;

        public TextView lunarTextView;

        public TextView festival;

        public ImageView indicator;

        public ViewHolder(View itemView) {
            dateTextView = (TextView) itemView.findViewById(R.id.date_item_textview);
            lunarTextView = (TextView) itemView.findViewById(R.id.date_item_lunar_textview);
            festival = (TextView) itemView.findViewById(R.id.festival);
            indicator = (ImageView) itemView.findViewById(R.id.has_tasks);
        }
    }
}
