/*
 * Formats dates and elapsed times for display and computes millisecond ranges for days and months
 * in the default time zone. getDateString picks a label by testing a timestamp against the today,
 * yesterday and tomorrow ranges built by getDayStartEndTime, then against the current year.
 * getTimestampString adds the clock time from getAutoHourFormatString after that label. Calendars
 * come from getInstance, so week-based fields treat Sunday as the first day. The range helpers
 * return TimeInfo objects that hold a start and an end in epoch milliseconds.
 */
package com.velberia.lighting.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.velberia.lighting.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Threshold used by isCloseEnough; two times count as close only when they are strictly less
     * than this many milliseconds apart.
     */
    private static final long INTERVAL_IN_MILLISECONDS = 30000L;  //30s

    /**
     * 获取Calendar实例,默认星期日为第一天.
     */
    public static Calendar getInstance() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        return calendar;
    }

    /**
     * 时间转换为上午下午格式
     */
    public static String getAutoHourFormatString(Context context, Date date) {
        Calendar cal = getInstance();
        cal.setTime(date);
        // The context's 12/24-hour system setting picks the pattern: 12-hour output uses hh with
        // an am or pm resource, and 24-hour output uses HH alone.
        if(!DateFormat.is24HourFormat(context)) {
            String prefix = cal.get(Calendar.AM_PM) == Calendar.AM ?
                    context.getString(R.string.am) :
                    context.getString(R.string.pm);
            // The am or pm resource string is the format pattern, and the hh:mm text is
            // substituted into it, so that resource decides where the marker appears.
            return String.format(prefix,
                    new SimpleDateFormat("hh:mm").format(date));
        } else {
            return new SimpleDateFormat("HH:mm").format(date);
        }
    }

    public static String getDateString(Context context,Date date){
        String timestampStr = "";
        long timestamp = date.getTime();

        // The checks run in order and the first match wins; each range check recomputes its bounds
        // from the current clock.
        if(isToday(timestamp)){
            timestampStr = context.getString(R.string.today);
        }
        else if(isYesterday(timestamp)){
            timestampStr = context.getString(R.string.yesterday);
        }
        else if(isTomorrow(timestamp)){
            timestampStr = context.getString(R.string.tomorrow);
        }
        else if(isThisYear(timestamp)){
            timestampStr = getDateStr(context.getString(R.string.date_format_HH_mm),date);
        }
        else {
            Date compareDate = new Date(timestamp);

            // getYear counts from 1900, and + evaluates left to right, so the numeric addition
            // happens before concatenation and the prefix is the full year followed by a slash.
            timestampStr = compareDate.getYear()+1900+"/";

            timestampStr += getDateStr(context.getString(R.string.date_format_HH_mm),date);
        }

        return timestampStr;
    }

    public static String getTimestampString(Context context, Date date){
        String timestampStr = getDateString(context, date);

        // The day label and the clock time are joined by a single space.
        return timestampStr+" "+getAutoHourFormatString(context,date);
    }

    public static String getDateStr(String format, Date date) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    /**
     * Compares the absolute difference, so argument order does not matter; for example, 29,999 ms
     * apart gives true and 30,000 ms gives false.
     */
    public static boolean isCloseEnough(long time1, long time2) {
        long delta = time1 - time2;
        if (delta < 0) {
            delta = -delta;
        }
        return delta < INTERVAL_IN_MILLISECONDS;
    }

    public static boolean isToday(long timestamp){
        TimeInfo timeInfo = getTodayStartAndEndTime();
        // The start bound is inclusive and the end bound exclusive, so a timestamp exactly at
        // today's midnight is today and not yesterday, because yesterday's end equals today's
        // start. The same applies to the bounds of isYesterday and isTomorrow.
        return timestamp >= timeInfo.getStartTime() && timestamp < timeInfo.getEndTime();
    }

    private static boolean isYesterday(long timestamp){
        TimeInfo timeInfo = getYesterdayStartAndEndTime();
        return timestamp >= timeInfo.getStartTime() && timestamp < timeInfo.getEndTime();
    }

    public static boolean isTomorrow(long timestamp){
        TimeInfo timeInfo = getDayStartEndTime(new Date(),1);
        return timestamp >= timeInfo.getStartTime() && timestamp < timeInfo.getEndTime();
    }

    /**
     * Compares the calendar year of now with that of the timestamp in the default time zone, so
     * any past or future day in the same year matches.
     */
    public static boolean isThisYear(long timestamp){
        Date date = new Date();
        Date compareDate = new Date(timestamp);

        return date.getYear() == compareDate.getYear();
    }

    /**
     * Returns null when the text cannot be parsed with the pattern; the exception is only printed.
     */
    public static Date StringToDate(String datestr, String format) {
        java.text.DateFormat fat = new SimpleDateFormat(format);
        Date date = null;
        try {
            date = fat.parse(datestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Takes milliseconds and shows minutes and seconds; for example, 125,000 ms is 125 s, which
     * gives 2 minutes 5 seconds and prints as 02:05.
     */
    public static String toTime(int time) {
        int tmpTime = time / 1000;
        int minute = tmpTime / 60;
        if(minute >= 60) {
            int hour = minute / 60;
            minute = minute % 60;
        }
        int second = tmpTime % 60;
        return String.format("%02d:%02d", minute, second);
    }

    /**
     * Same as toTime, except the input is already in seconds, so 125 gives 02:05.
     */
    public static String toTimeBySecond(int time) {
        int tmpTime = time;
        int minute = tmpTime / 60;
        if(minute >= 60) {
            int hour = minute / 60;
            minute = minute % 60;
        }
        int second = tmpTime % 60;
        return String.format("%02d:%02d", minute, second);
    }

    /* 获取本地某天开始时间和结束时间
       dayOffset 偏移天数
     */
    public static TimeInfo getDayStartEndTime(Date date,int dayOffset){
        TimeInfo timeInfo =  new TimeInfo();
        Calendar calendar = DateUtils.getInstance();
        // The range starts from the value returned by the calendar view's DateUtils.clearTime and
        // is shifted by dayOffset whole days; adding DAY_OF_MONTH carries into the neighbouring
        // month or year as needed.
        calendar.setTime(com.velberia.lighting.ui.view.calendar.DateUtils.clearTime(date));

        // 当前日期的开始时间的时间戳
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        timeInfo.setStartTime(calendar.getTimeInMillis());

        // 当前日期的结束时间的时间戳
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // The end is the start of the following day and is exclusive. Adding a calendar day,
        // instead of a fixed 86,400,000 ms, keeps this bound on the next day's start across
        // daylight saving changes.
        timeInfo.setEndTime(calendar.getTimeInMillis());

        return timeInfo;
    }

    /* 获取昨天开始时间和结束时间 */
    public static TimeInfo getYesterdayStartAndEndTime(){
        return getDayStartEndTime(new Date(),-1);
    }

    /* 获取今天开始时间和结束时间 */
    public static TimeInfo getTodayStartAndEndTime() {
        return getDayStartEndTime(new Date(),0);
    }

    /* 获取前天开始时间和结束时间 */
    public static TimeInfo getBeforeYesterdayStartAndEndTime(){
        return getDayStartEndTime(new Date(),-2);
    }

    /* 获取本月开始时间和现在时间 */
    public static TimeInfo getCurrentMonthStartAndEndTime(){
        Calendar cal = getInstance();

        // Setting day 1 and zeroing every time field gives the first millisecond of the current
        // month; the end is simply the current moment.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date monthStartDateTime = cal.getTime();
        long monthStartMillis = monthStartDateTime.getTime();

        Calendar todayCal = getInstance();
        Date monthEndDateTime = todayCal.getTime();
        long monthEndMillis = monthEndDateTime.getTime();

        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setStartTime(monthStartMillis);
        timeInfo.setEndTime(monthEndMillis);
        return timeInfo;
    }

    /* 上个月第一天和最后一天 */
    public static TimeInfo getLastMonthStartAndEndTime(){
        Calendar cal = getInstance();
        // Going back a month before setting day 1 makes the start the first millisecond of the
        // previous month; any day clamping done by add is overwritten by setting day 1.
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date monthStartDateTime = cal.getTime();
        long monthStartMillis = monthStartDateTime.getTime();

        Calendar todayCal = getInstance();
        todayCal.add(Calendar.MONTH, -1);
        todayCal.set(Calendar.DAY_OF_MONTH, 1);
        todayCal.set(Calendar.HOUR_OF_DAY, 23);
        todayCal.set(Calendar.MINUTE, 59);
        todayCal.set(Calendar.SECOND, 59);
        todayCal.set(Calendar.MILLISECOND, 999);
        // roll changes only the day field and wraps within the same month, so rolling day 1 back
        // by one lands on that month's last day (for example, 30 for a 30-day month). Together
        // with 23:59:59.999, that gives the month's final millisecond.
        todayCal.roll(Calendar.DAY_OF_MONTH, -1);
        Date monthEndDateTime = todayCal.getTime();
        long monthEndMillis = monthEndDateTime.getTime();

        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setStartTime(monthStartMillis);
        timeInfo.setEndTime(monthEndMillis);
        return timeInfo;
    }


    public static String getTimestampStr(){
        // The current epoch milliseconds as a decimal string.
        return Long.toString(System.currentTimeMillis());
    }

    public static String getDate(String formatDate,long dateMillions) {
        java.text.DateFormat df = new SimpleDateFormat(formatDate);
        // DateFormat.format accepts a Number and treats it as epoch milliseconds, so the autoboxed
        // long is formatted with the given pattern.
        return df.format(dateMillions);
    }
}
