/*
 * Rewrites date-time text from day-first to year-first order and formats the current time. Both
 * work in UTC with an English locale, so results do not depend on the device's zone or language.
 * The conversion is static, while getCurrentTimeInAppFormat needs the instance that getInstance
 * creates on first use.
 */
package com.fensatia.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
    private static final String TAG = "DateTimeUtil";
    private static final String APP_DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";
    private static final String SERVER_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final TimeZone APP_TIME_ZONE = TimeZone.getTimeZone("UTC");


    private static DateTimeUtil instance;

    /**
     * Created on the first call and reused after that.
     */
    public static DateTimeUtil getInstance() {
        if (instance == null) {
            instance = new DateTimeUtil();
        }
        return instance;
    }

    /**
     * Both formats use UTC, so the instant keeps the same field values and only their order
     * changes: "dd-MM-yyyy HH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss". A new formatter per call means
     * no formatter state is shared between calls.
     */
    public static String getAppDateFormatToServerDateFormat(String appDateString) {
        Date date;
        DateFormat appDateFormat = new SimpleDateFormat(APP_DATE_TIME_FORMAT, Locale.ENGLISH);
        appDateFormat.setTimeZone(APP_TIME_ZONE);
        try {
            date = appDateFormat.parse(appDateString);
        } catch (Exception e) {
            // On a parse failure the input comes back unchanged, so a caller cannot tell converted
            // text from the original.
            return appDateString;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(SERVER_DATE_TIME_FORMAT, Locale.ENGLISH);
        formatter.setTimeZone(APP_TIME_ZONE);
        return formatter.format(date);
    }

    public String getCurrentTimeInAppFormat() {
        try {
            DateFormat dateFormat = new SimpleDateFormat(APP_DATE_TIME_FORMAT, Locale.ENGLISH);
            dateFormat.setTimeZone(APP_TIME_ZONE);
            return dateFormat.format(new Date());
        } catch (Exception e) {
            // Reports a formatting failure as an empty string instead of throwing.
            return "";
        }
    }
}
