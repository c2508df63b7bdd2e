/*
 * Produces and converts the text timestamps the app stores and sends: the current time, a fixed
 * earliest value, the start of a relative period for list filters, and a display form. Every
 * formatter uses Locale.US and the device's default time zone. A fresh SimpleDateFormat is made on
 * each call, so no formatter is shared between threads.
 */
package com.evrafen.celreport.utils;

import com.evrafen.celreport.constants.ConstantsApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamps are kept as "yyyy-MM-dd HH:mm:ss" text, which sorts in time order.
 */
public class TimeUtils {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String DISPLAY_FORMAT = "dd/MM/yyyy HH:mm";

    /**
     * The current time as a timestamp.
     */
    public static String getActualTimestamp() {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(new Date());
    }

    /**
     * The timestamp sent when nothing was fetched yet, so the server returns everything.
     */
    public static String getTimestampFrom1900() {
        // As text in the same format it compares lower than any real timestamp, for example
        // "1900-01-01 00:00:00" sorts before "2013-05-02 14:05:09".
        return "1900-01-01 00:00:00";
    }

    /**
     * The start of the period a time filter of More keeps, as a timestamp: now less a week
     * ("week"), a month ("month"), three months ("trimestre"), six months ("semestre") or a year
     * ("year"). null for "ALL", which keeps every row.
     */
    public static String getTimestampFromTimeFilter(String filter) {
        Calendar start = Calendar.getInstance();
        // The constant is the receiver of equals, so a null filter falls through every branch and
        // returns null, just as "ALL" does.
        if (ConstantsApplication.WEEK.equals(filter)) {
            start.add(Calendar.DAY_OF_MONTH, -7);
        } else if (ConstantsApplication.MONTH.equals(filter)) {
            start.add(Calendar.MONTH, -1);
        } else if (ConstantsApplication.TRI.equals(filter)) {
            // Calendar clamps the day when the target month is shorter: from 31 May, minus three
            // months gives 28 or 29 February, not 3 March.
            start.add(Calendar.MONTH, -3);
        } else if (ConstantsApplication.SEM.equals(filter)) {
            start.add(Calendar.MONTH, -6);
        } else if (ConstantsApplication.YEAR.equals(filter)) {
            start.add(Calendar.YEAR, -1);
        } else {
            return null;
        }
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(start.getTime());
    }

    /**
     * The timestamp in display form, for example "2013-05-02 14:05:09" gives "02/05/2013 14:05".
     * A value that is not a timestamp is returned as it is, and null as "".
     */
    public static String getTimeFromTimestamp(String timestamp) {
        if (timestamp == null) {
            return "";
        }
        try {
            // The default parser is lenient: it reads only the leading match and rolls
            // out-of-range fields. So "2013-02-30 10:00:00" displays as "02/03/2013 10:00", and
            // any text after the seconds is ignored.
            Date date = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(timestamp);
            return new SimpleDateFormat(DISPLAY_FORMAT, Locale.US).format(date);
        } catch (ParseException e) {
            return timestamp;
        }
    }
}
