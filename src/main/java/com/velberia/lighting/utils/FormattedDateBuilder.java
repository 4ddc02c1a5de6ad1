package com.velberia.lighting.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Short, locale-aware renderings of a time for list rows.
 */
public class FormattedDateBuilder {

    private final Context mContext;

    public FormattedDateBuilder(Context context) {
        mContext = context;
    }

    /**
     * The time of day for today, month and day for this year, and the numeric date with the year
     * otherwise.
     */
    public String formatShortDate(long when) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(when);
        int flags;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE;
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            flags = DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(mContext, when, flags);
    }
}
