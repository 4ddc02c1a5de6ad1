package com.velberia.lighting.ui.view.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Day and month arithmetic for the calendar views. Methods that take a Date return a new Date and
 * leave the argument unchanged. Months passed to getMonthDays are 1-based.
 */
public class DateUtils {

    /**
     * A calendar for now whose weeks start on Sunday, as the month grid does.
     */
    public static Calendar getInstance() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        return calendar;
    }

    /**
     * The same day at 00:00:00.000 local time.
     */
    public static Date clearTime(Date date) {
        Calendar calendar = getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The day of the given date at the current hour and minute, seconds cleared.
     */
    public static Date mergeTime(Date date) {
        Calendar now = getInstance();
        Calendar calendar = getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Number of days in a month, month 1..12 (February 2024 gives 29).
     */
    public static int getMonthDays(int year, int month) {
        Calendar calendar = getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = getInstance();
        a.setTime(first);
        Calendar b = getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The date moved by a number of months (negative moves back). A day past the end of the target
     * month becomes its last day, so Jan 31 plus one month is Feb 28 or 29.
     */
    public static Date dateFromNowMonths(Date date, int months) {
        Calendar calendar = getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * Months from the month of start to the month of end, negative when end is earlier. Days are
     * ignored, so Jan 31 to Feb 1 is 1.
     */
    public static int getMonthSpace(Date start, Date end) {
        Calendar a = getInstance();
        a.setTime(start);
        Calendar b = getInstance();
        b.setTime(end);
        return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12
                + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
    }
}
