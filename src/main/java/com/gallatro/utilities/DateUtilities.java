package com.gallatro.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversions between epoch seconds, Dates and the texts the app stores and shows.
 */
public class DateUtilities {

    /**
     * Pattern of the message and group dates, local time.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static int getSecondsDateNow() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static Date getDateFromTimeStamp(int seconds) {
        return new Date(seconds * 1000L);
    }

    public static String getTextDateUTC(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(getDateFromTimeStamp(seconds));
    }

    public static String getTextDateMessageLocale(int seconds) {
        return getTextDate(getDateFromTimeStamp(seconds));
    }

    /**
     * Local text of a date, "" for none.
     */
    public static String getTextDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    public static String getTextDateNow() {
        return getTextDate(new Date());
    }

    /**
     * Birthday as the day-month-year text the pet forms show and read back.
     */
    public static String getTextBirthdayDate(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
    }
}
