/*
 * A standalone View version of the month grid that inflates the same layout as MonthFragment and
 * builds a DateAdapter with no loaders, so this class supplies no holidays or task marks. A tap
 * marks the date in the adapter, notifies the DatePickerListener and redraws. setInitDate removes
 * the current grid and builds a new one around the given date.
 */
package com.velberia.lighting.ui.view.calendar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.velberia.lighting.R;

import java.util.Date;

public class MonthView extends LinearLayout {

    private Date mInitDate;
    private GridView mDateGridView;

    private DatePickerListener mListener;

    public MonthView(Context context) {
        super(context);
        initView(context);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The grid was built for today in the constructor, so it is built again for the date.
     */
    public void setInitDate(Date date) {
        mInitDate = new Date();
        mInitDate = date;
        // The old grid is removed first; otherwise initView's addView would stack a second grid
        // after it.
        removeAllViews();
        initView(getContext());
    }

    public void setDateChosenListener(DatePickerListener listener) {
        mListener = listener;
    }

    /**
     * Each call creates a new grid and adapter, so a date chosen in the previous grid is not
     * carried over.
     */
    public void initView(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.month_fragment, null);
        mDateGridView = (GridView) view.findViewById(R.id.month_fragment_grid_view);
        mDateGridView.setSelector(new ColorDrawable(0));

        // without an initial date the view starts at today
        Date date = new Date();
        if (mInitDate != null) {
            date.setTime(mInitDate.getTime());
        }

        // Each grid's click listener refers to its own adapter, so a rebuilt grid never updates
        // the old one.
        final DateAdapter adapter = new DateAdapter(date, context);
        mDateGridView.setAdapter(adapter);
        mDateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Date chosenDate = ((DateAdapter.DateItem) adapter.getItem(position)).date;
                adapter.setChosenDate(chosenDate);

                if (mListener != null) {
                    mListener.dateChosen(chosenDate);
                }

                adapter.notifyDataSetChanged();
            }
        });

        addView(view);
    }

    public interface DatePickerListener {
        void dateChosen(Date date);
    }
}
