package com.telnevex.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Throws an unchecked exception when the text does not match the pattern.
     */
    public static Date parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("cannot parse [" + text + "] as " + pattern, e);
        }
    }

    /**
     * Re-formats a date text: ("2020-01-02 13:04:05", "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm") gives
     * "01-02 13:04". Empty text gives ""; text that does not match fromPattern is returned as it is.
     */
    public static String convert(String text, String fromPattern, String toPattern) {
        if (StringUtil.isEmpty(text)) {
            return "";
        }
        try {
            return format(toPattern, new SimpleDateFormat(fromPattern, Locale.CHINA).parse(text));
        } catch (ParseException e) {
            return text;
        }
    }

    /**
     * Calendar days from one date to another, ignoring the time of day: today to tomorrow is 1,
     * today to yesterday is -1.
     */
    public static int dayDiff(Date from, Date to) {
        return (int) (dayNumber(to) - dayNumber(from));
    }

    /**
     * Calendar weeks (weeks start on Monday) from one date to another: 0 in the same week, 1 for
     * next week, -1 for last week.
     */
    public static int weekDiff(Date from, Date to) {
        long fromMonday = dayNumber(from) - dayOfWeekFromMonday(from);
        long toMonday = dayNumber(to) - dayOfWeekFromMonday(to);
        return (int) Math.floorDiv(toMonday - fromMonday, 7);
    }

    private static long dayNumber(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        long localMillis = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return Math.floorDiv(localMillis, 24L * 60 * 60 * 1000);
    }

    // Monday 0 ... Sunday 6
    private static int dayOfWeekFromMonday(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }
}
