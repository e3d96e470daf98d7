/*
 * Formats dates and moves a date to the first or last millisecond of its day; each helper returns
 * null for a null date.
 */
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the cost module.
 */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        // A new formatter per call uses the default locale and time zone.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** 00:00:00.000 of the day. */
    public static Date getDayStartTime(Date date) {
        return atTime(date, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of the day. */
    public static Date getDayEndTime(Date date) {
        return atTime(date, 23, 59, 59, 999);
    }

    private static Date atTime(Date date, int hour, int minute, int second, int milli) {
        if (date == null) {
            return null;
        }
        // The day is taken in the JVM's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milli);
        return calendar.getTime();
    }
}
