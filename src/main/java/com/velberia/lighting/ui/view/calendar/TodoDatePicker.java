/*
 * A month-by-month date picker: a ViewPager of MONTH_COUNT pages, each a MonthFragment, with page
 * INITIAL_POSITION being the month of today. mChosenDate and mCurrentPosition are shared state. A
 * page change shifts the chosen date by the change in months, and fragments report taps through
 * onChooseDate. Both paths update the today button and forward the date to IDateChangedListener.
 * setInitialDate, if used, must be called before initView(FragmentManager), which inflates the
 * layout, picks the start page and wires the buttons.
 */
package com.velberia.lighting.ui.view.calendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.lighting.R;
import com.velberia.lighting.utils.CommonUtil;

import java.util.Date;

public class TodoDatePicker extends LinearLayout implements MonthFragment.DatePickerListener {

    /**
     * 12 * 20 = 240 pages, with INITIAL_POSITION at 120, leaves ten years of months on either side
     * of the start page.
     */
    private final int MONTH_COUNT = 12 * 20; // 20 years

    private final int INITIAL_POSITION = MONTH_COUNT / 2;
    private Context mContext;
    private MonthFragment.DatePickerListener mDatePickerListener;
    private CustomViewPager mViewpager;
    private TextView mDateTextView;
    private MyViewPagerAdapter mPagerAdapter;
    private IDateChangedListener mDateChangedListener;
    /**
     * The page whose month holds mChosenDate; getItem and onPageSelected measure month offsets
     * from it.
     */
    private int mCurrentPosition = INITIAL_POSITION;

    private ImageView mLastMonth;

    private ImageView mNextMonth;

    private View mToday;
    private boolean showEventFlag = false;
    private boolean hideTopMonthYear = false;
    private Date mInitialDate;
    private Date mChosenDate;

    public TodoDatePicker(Context context) {
        super(context);
        mContext = context;
    }

    public TodoDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParam(context, attrs);
    }

    public TodoDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initParam(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TodoDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initParam(context, attrs);
    }

    private void initParam(Context context, AttributeSet attrs) {
        // Styled attributes are read only by the XML constructors; the one-argument constructor
        // leaves both flags false.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TodoDatePicker);
        showEventFlag = ta.getBoolean(R.styleable.TodoDatePicker_showEventFlag, false);
        hideTopMonthYear = ta.getBoolean(R.styleable.TodoDatePicker_topMonthYearHidden, false);
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initView inflates with mContext; views inflated from XML get it here.
        mContext = getContext();
    }

    public void setInitialDate(Date date) {
        mInitialDate = date;
        // The chosen date starts as a copy, so the picker does not hold the caller's Date object.
        mChosenDate = new Date(mInitialDate.getTime());
    }

    public void setDateItemClickListener(IDateChangedListener listener) {
        mDateChangedListener = listener;
    }

    public void initView(FragmentManager fragmentManager) {
        // The picker itself receives fragment taps; getItem passes this listener to every page.
        mDatePickerListener = this;
        LayoutInflater.from(mContext).inflate(R.layout.todo_date_picker, this);
        mViewpager = (CustomViewPager) findViewById(R.id.date_picker_date_browse);
        mDateTextView = (TextView) findViewById(R.id.date_picker_date);
        findViewById(R.id.date_picker_top).setVisibility(hideTopMonthYear ? GONE : VISIBLE);
        mLastMonth = (ImageView) findViewById(R.id.date_picker_last_month);
        mNextMonth = (ImageView) findViewById(R.id.date_picker_next_month);
        mToday = findViewById(R.id.date_picker_today);

        mPagerAdapter = new MyViewPagerAdapter(fragmentManager);
        mViewpager.setAdapter(mPagerAdapter);
        mViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shifts by the number of pages moved. For example, going from page 120 to 121
                // shifts by 1 month. mCurrentPosition is updated next, so the following swipe is
                // measured from the new page.
                mChosenDate = DateUtils.dateFromNowMonths(mChosenDate, position - mCurrentPosition);
                mCurrentPosition = position;
                mDateTextView.setText(CommonUtil.getCustomMonthYearStringFromDate(mContext, mChosenDate));
                adjustTodayButton();
                if (mDateChangedListener != null) {
                    mDateChangedListener.DateItemClick(mChosenDate);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (mInitialDate == null) {
            mViewpager.setCurrentItem(INITIAL_POSITION);
        } else {
            // mCurrentPosition is set before setCurrentItem, so getItem builds the start page
            // around mInitialDate and any onPageSelected it triggers sees an offset of zero.
            mCurrentPosition = INITIAL_POSITION + DateUtils.getMonthSpace(new Date(), mInitialDate);
            mViewpager.setCurrentItem(mCurrentPosition);
        }

        mToday.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem(INITIAL_POSITION);
                // Jumps to today's page and marks today in the on-screen fragment; that routes
                // through onChooseDate, which updates mChosenDate.
                mPagerAdapter.getPrimaryItem().setChosenDate(new Date());
            }
        });

        mNextMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the position to 0..MONTH_COUNT-1, so the arrows stop at the
                // ends.
                mViewpager.setCurrentItem(mCurrentPosition + 1);
            }
        });

        mLastMonth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewpager.setCurrentItem(mCurrentPosition - 1);
            }
        });
    }

    private void adjustTodayButton() {
        // INVISIBLE rather than GONE keeps the header layout from shifting when the button hides.
        if (android.text.format.DateUtils.isToday(mChosenDate.getTime())) {
            mToday.setVisibility(View.INVISIBLE);
        } else {
            mToday.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChooseDate(Date date) {
        // Copied so that later month shifts do not share the fragment's Date.
        mChosenDate = new Date(date.getTime());
        adjustTodayButton();
        if (mDateChangedListener != null) {
            mDateChangedListener.DateItemClick(mChosenDate);
        }
    }

    public Date getChosenDate() {
        return mChosenDate;
    }

    public void checkAccountChange() {
        // The primary item is null until the pager has shown a page, so nothing runs before then.
        if (mPagerAdapter != null && mPagerAdapter.getPrimaryItem() != null) {
            mPagerAdapter.getPrimaryItem().checkAccountChanged();
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    public interface IDateChangedListener {
        void DateItemClick(Date date);

        void monthChoose(Date date);
    }

    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fragment last passed to setPrimaryItem, which is the page on screen.
         */
        private MonthFragment mCurrentView;

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            MonthFragment monthFragments = new MonthFragment();
            Bundle args = new Bundle();
            args.putBoolean(MonthFragment.SHOW_EVENT_FLAG, showEventFlag);
            monthFragments.setArguments(args);
            // Built relative to the chosen date and current page. Only the start page and the
            // current page keep the chosen day of month; any other page is set to day 1. For
            // example, with page 120 current and the 15th chosen, page 121 gets an offset of 1 and
            // day 1.
            Date date = DateUtils.dateFromNowMonths(mChosenDate, position - mCurrentPosition);
            if(position != INITIAL_POSITION && position != mCurrentPosition) {
            	date.setDate(1);
            }
            monthFragments.setInitDate(date);
            monthFragments.setDateChosenListener(mDatePickerListener);
            return monthFragments;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mCurrentView = (MonthFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        public MonthFragment getPrimaryItem() {
            return mCurrentView;
        }

        @Override
        public int getCount() {
            return MONTH_COUNT;
        }
    }
}
