// Stand-in for com.kcode.lib.utils.DateTimeUtils (kcode utility library): clock and date texts.
package com.kcode.lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    /** "14:05" */
    public static String getTimeFormat(Date date) {
        return format("HH:mm", date);
    }

    /** "Monday" */
    public static String getWeekFormat(Date date) {
        return format("EEEE", date);
    }

    /** "Jun 3" */
    public static String getMonthDayFormat(Date date) {
        return format("MMM d", date);
    }

    /** "2024" */
    public static String getYearFormat(Date date) {
        return format("yyyy", date);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
