package com.velberia.lighting.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Chinese lunar dates for 1900-01-31 (lunar new year 1900) to the end of lunar year 2100.
 * <p>
 * YEAR_INFO holds one entry per lunar year from 1900: bits 0 to 12 give the length of each month
 * in order, a leap month included at its place (1 = 30 days, 0 = 29), and bits 13 to 16 the month
 * that a leap month follows (0 = no leap month). The table was computed from ICU's Chinese
 * calendar.
 */
public class LunarCalendarUtil {

    private static final int FIRST_YEAR = 1900;

    private static final int[] YEAR_INFO = {
            0x116d2, 0x00752, 0x00ea5, 0x0b64a, 0x0064b, 0x00a9b, 0x09556, 0x0056a, 0x00b59, 0x05752,
            0x00752, 0x0db25, 0x00b25, 0x00a4b, 0x0b4ab, 0x002ad, 0x0056b, 0x06b69, 0x00da9, 0x0fd92,
            0x00e92, 0x00d25, 0x0da4d, 0x00a56, 0x002b6, 0x095b5, 0x006d4, 0x00ea9, 0x05e92, 0x00e92,
            0x0cd26, 0x0052b, 0x00a57, 0x0b2b6, 0x00b5a, 0x006d4, 0x06ec9, 0x00749, 0x0f693, 0x00a93,
            0x0052b, 0x0ca5b, 0x00aad, 0x0056a, 0x09b55, 0x00ba4, 0x00b49, 0x05a93, 0x00a95, 0x0f52d,
            0x00536, 0x00aad, 0x0b5aa, 0x00db2, 0x00da4, 0x07d49, 0x00d4a, 0x10a95, 0x00a97, 0x00556,
            0x0cab5, 0x00ad5, 0x006d2, 0x08ea5, 0x00ea5, 0x0064a, 0x06c97, 0x00a9b, 0x0f55a, 0x0056a,
            0x00b69, 0x0b752, 0x00b52, 0x00b25, 0x0964b, 0x00a4b, 0x114ab, 0x002ad, 0x0056d, 0x0cb69,
            0x00da9, 0x00d92, 0x09d25, 0x00d25, 0x15a4d, 0x00a56, 0x002b6, 0x0e5b5, 0x006d5, 0x00ea9,
            0x0be92, 0x00e92, 0x00d26, 0x06a56, 0x00a57, 0x114d6, 0x0035a, 0x006d5, 0x0aec9, 0x00749,
            0x00693, 0x0952b, 0x0052b, 0x00a5b, 0x0555a, 0x0056a, 0x0fb55, 0x00ba4, 0x00b49, 0x0ba93,
            0x00a95, 0x0052d, 0x08a6d, 0x00ab5, 0x135aa, 0x005d2, 0x00da5, 0x0dd4a, 0x00e4a, 0x00c95,
            0x0952e, 0x00556, 0x00ab5, 0x055b2, 0x006d2, 0x0cea5, 0x00f25, 0x0064a, 0x0ac97, 0x004ab,
            0x0055b, 0x06ad6, 0x00b69, 0x17752, 0x00b52, 0x00b25, 0x0da4b, 0x00a4b, 0x004ab, 0x0a55b,
            0x005ad, 0x00b6a, 0x05b52, 0x00d92, 0x0fd25, 0x00d25, 0x00a55, 0x0b4ad, 0x004b6, 0x005b5,
            0x06daa, 0x00ec9, 0x11e92, 0x00e92, 0x00d26, 0x0ca56, 0x00a57, 0x004d6, 0x086d5, 0x00755,
            0x00749, 0x06e93, 0x00693, 0x0f52b, 0x0052b, 0x00a5b, 0x0b55a, 0x0056a, 0x00b65, 0x0974a,
            0x00b49, 0x11a95, 0x00a95, 0x0052d, 0x0caad, 0x00ab5, 0x005aa, 0x08ba5, 0x00da5, 0x00d4a,
            0x07c95, 0x00c96, 0x0f94e, 0x00556, 0x00ab5, 0x0b5b2, 0x006d2, 0x00ea5, 0x08e4a, 0x0068b,
            0x10c97, 0x004ab, 0x0055b, 0x0cad6, 0x00b6a, 0x00752, 0x09725, 0x00b45, 0x00a8b, 0x0549b,
            0x004ab
    };

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Day number (days since 1970-01-01) of lunar new year 1900, i.e. 1900-01-31. */
    private static final long FIRST_DAY = dayNumber(1900, Calendar.JANUARY, 31);

    private static final String[] MONTH_NAMES = {
            "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"
    };

    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};

    private static final String[] DIGITS = {
            "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
    };

    /**
     * The lunar day of a date as a calendar cell shows it: the month name on the first day of a
     * lunar month ("正月", "闰四月"), otherwise the day ("初八", "十五", "廿三", "三十"). Empty outside
     * the table's range.
     */
    public static String getLunarDayString(Date date) {
        int[] lunar = toLunar(date);
        if (lunar == null) {
            return "";
        }
        int month = lunar[1];
        int day = lunar[2];
        if (day == 1) {
            return (lunar[3] == 1 ? "闰" : "") + MONTH_NAMES[month - 1] + "月";
        }
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TENS[day / 10] + DIGITS[day % 10 - 1];
    }

    /**
     * {lunar year, month 1..12, day 1..30, 1 if in a leap month else 0}, or null out of range.
     */
    private static int[] toLunar(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        long offset = dayNumber(local.get(Calendar.YEAR), local.get(Calendar.MONTH),
                local.get(Calendar.DAY_OF_MONTH)) - FIRST_DAY;
        if (offset < 0) {
            return null;
        }
        for (int y = 0; y < YEAR_INFO.length; y++) {
            int info = YEAR_INFO[y];
            int leapMonth = info >> 13;
            int monthCount = leapMonth > 0 ? 13 : 12;
            for (int i = 0; i < monthCount; i++) {
                int length = (info & (1 << i)) != 0 ? 30 : 29;
                if (offset < length) {
                    int month;
                    int leap = 0;
                    if (leapMonth > 0 && i == leapMonth) {
                        month = leapMonth;
                        leap = 1;
                    } else {
                        month = leapMonth > 0 && i > leapMonth ? i : i + 1;
                    }
                    return new int[]{FIRST_YEAR + y, month, (int) offset + 1, leap};
                }
                offset -= length;
            }
        }
        return null;
    }

    private static long dayNumber(int year, int month, int day) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        utc.clear();
        utc.set(year, month, day);
        return utc.getTimeInMillis() / DAY_MILLIS;
    }
}
