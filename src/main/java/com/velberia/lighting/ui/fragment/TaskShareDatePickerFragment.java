/*
 * A two-page reminder picker: a ViewPager holds a date page and a time page, and both write into
 * one shared Calendar while a line image slides under the two tab labels. onActivityCreated wires
 * the tabs, then the pager, then the line offset and buttons. That order matters because
 * InitViewPager selects t1, which InitTextView assigns. onStart then loads the task's reminder, or
 * the current time, into both pickers. Save passes the Calendar's millis to the controller. Save
 * and cancel both return to the share screen through the controller, so setController must be
 * called before onStart.
 */
package com.velberia.lighting.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velberia.lighting.R;
import com.velberia.lighting.controller.TaskShareActivityController;
import com.velberia.lighting.utils.CommonUtil;
import com.velberia.lighting.utils.UiUtilities;
import com.velberia.mail.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskShareDatePickerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "TaskShareDatePickerFragment";
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    /**
     * The single source of the saved time. The date listener writes only year, month and day, and
     * the time listener writes only hour and minute, so each page keeps the other's choice.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private Context mContext;
    private TaskShareActivityController mController;
    private TextView mSaveButton;
    private List<View> listViews;
    private TextView t1, t2;
    private ViewPager mPager;
    private ImageView cursor;
    /**
     * bmpW is the line image's width, and offset is the left gap that centres it under one tab.
     */
    private int bmpW, offset = 0, currIndex = 0;
    public static final int IDX_PAGER_DATE = 0;
    public static final int IDX_PAGER_TIME = 1;
    private static final int CARD_COUNT = 2;


    /**
     * 时间改变监听器
     */
    private DatePicker.OnDateChangedListener mDateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
    };
    private TimePicker.OnTimeChangedListener mTimeChangedListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            // Seconds and millis are zeroed so the saved reminder falls on a whole minute.
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

    }

    /**
     * 初始化ViewPager
     */
    private void InitViewPager() {
        // findViewById goes through getView, so this only works once the view exists, as in
        // onActivityCreated.
        mPager = (ViewPager) findViewById(R.id.vPager);
        listViews = new ArrayList<View>();
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        listViews.add(mInflater.inflate(R.layout.date_picker, null));
        listViews.add(mInflater.inflate(R.layout.time_picker, null));
        mDatePicker = (DatePicker) listViews.get(0).findViewById(R.id.date_picker);
        mTimePicker = (TimePicker) listViews.get(1).findViewById(R.id.time_picker);
        mPager.setAdapter(new ViewPagerAdapter(listViews));
        mPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener());
        mPager.setCurrentItem(0);
        // Page 0's tab is marked selected directly, because the page listener only updates tab
        // states when a page is selected.
        t1.setSelected(true);
    }

    /**
     * 初始化头标
     */
    private void InitTextView() {
        t1 = (TextView) findViewById(R.id.item_date);
        t2 = (TextView) findViewById(R.id.item_time);
        t1.setOnClickListener(new ViewPagerOnclickListener(IDX_PAGER_DATE));
        t2.setOnClickListener(new ViewPagerOnclickListener(IDX_PAGER_TIME));
    }

    /**
     * 初始化动画，这个就是页卡滑动时，下面的横线也滚动的效果，在这里需要计算一些数据
     */
    private void InitImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        // The bitmap is decoded only to read its width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.line).getWidth();// 获取图片宽度

        int screenW = getActivity().getWindow().getDecorView().getWidth() - getResources().getDimensionPixelSize(R.dimen.task_share_padding) * 2;// 获取分辨率宽度
        // For example, a 1080 px decor width with 24 px padding gives screenW 1032. With a 100 px
        // line, offset is (516 - 100) / 2 = 208.
        offset = (screenW / CARD_COUNT - bmpW) / 2;// 计算偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.task_share_remind_picker, container, false);
        mSaveButton = (TextView) v.findViewById(R.id.save_btn);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InitTextView();
        InitViewPager();
        InitImageView();
        configUIByTask();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Follows the system 12/24-hour setting and is applied before the hour is set below.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        // A reminder of 0 or below counts as unset, and the picker opens at the current time.
        initRemindTime(mController.getTask().mRemindTime > 0 ? mController.getTask().mRemindTime : System.currentTimeMillis());
    }

    /**
     * 为取消、保存按钮和时间区域设置点击监听
     */
    private void configUIByTask() {
        UiUtilities.setOnClickListenerSafe(getView(), R.id.cancel_btn, this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.save_btn, this);
        UiUtilities.setOnClickListenerSafe(getView(), R.id.time_content, this);
    }

    private long getRemindTime() {
        return mCalendar.getTimeInMillis();
    }

    /**
     * 初始化时间，将指定值设置入Calendar，同时为纪录值设定监听器
     *
     * @param time 期望显示的初始時間
     */
    private void initRemindTime(long time) {
        // Both pickers are set from the Calendar after seconds and millis are cleared. The time
        // listener is attached only after setCurrentHour and setCurrentMinute, so those initial
        // sets do not go through it.
        mCalendar.setTimeInMillis(time);
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        mDatePicker.init(year, month, day, mDateChangedListener);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setOnTimeChangedListener(mTimeChangedListener);
    }


    @Override
    public void onClick(View view) {
        // Logs and ignores a null view instead of switching on it.
        if (view == null) {
            LogUtils.e(TAG, "view is null in function onClick()");
            return;
        }
        switch (view.getId()) {
            case R.id.cancel_btn:
                onBackPressed();
                break;
            case R.id.save_btn:
                // The reminder is passed on before navigating back, so the controller has it when
                // the share fragment returns.
                mController.onRemindTimeChange(getRemindTime());
                onBackPressed();
                break;
        }
    }

    /**
     * Always returns false after hiding the keyboard and asking the controller to show the share
     * fragment.
     */
    public boolean onBackPressed() {
        CommonUtil.hideKeyboard(this.getActivity());
        mController.showTaskShareFragment();
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to clear the support Fragment's private mChildFragmentManager. If
            // that field is missing or cannot be written, the error is rethrown unchecked during
            // detach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard through the save button's view, since the activity may already be
        // gone here.
        CommonUtil.hideKeyboard(mSaveButton);
    }

    public View findViewById(int resId) {
        return getView().findViewById(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getFragments may return null or contain null entries, and both are skipped. Each
        // remaining child fragment gets the same result.
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode,
                            data);
                }
            }
        }
    }

    public TaskShareActivityController getController() {
        return mController;
    }

    public void setController(TaskShareActivityController mController) {
        this.mController = mController;
    }

    public class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Copied from offset when InitViewPager builds this listener. That happens before
         * InitImageView sets offset, so it starts at 0.
         */
        int currentX = offset;

        @Override
        public void onPageSelected(int idx) {
            // The distance between tab positions is one half-width, 2 * offset + bmpW. With offset
            // 208 and bmpW 100, that is 516, so page 1 animates to x = 516.
            int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
            int newOffest = idx * one;
            Animation animation = new TranslateAnimation(currentX, newOffest, 0, 0);
            t1.setSelected(idx == IDX_PAGER_DATE);
            t2.setSelected(idx == IDX_PAGER_TIME);
            currentX = newOffest;
            currIndex = idx;
            // Without fillAfter, the line would snap back to its start when the 300 ms animation
            // ends.
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    private class ViewPagerOnclickListener implements View.OnClickListener {
        private int index = 0;

        public ViewPagerOnclickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Only changes the page. onPageSelected then moves the line and updates the tab
            // states.
            mPager.setCurrentItem(index);

        }
    }

    /**
     * Serves a fixed list of pre-inflated views. instantiateItem adds the view to the pager and
     * returns the view itself as the page key, which isViewFromObject matches by identity.
     * destroyItem removes it again, and no state is saved.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public ViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }
}
