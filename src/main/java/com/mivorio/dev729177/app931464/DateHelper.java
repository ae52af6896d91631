package com.mivorio.dev729177.app931464;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the RSS provider stores them: "yyyy-MM-dd HH:mm:ss" in UTC, a text that sorts in time
 * order, since the provider orders, trims and matches entries by comparing these strings.
 */
final class DateHelper {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateHelper() {
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe and these helpers
     * are static.
     */
    private static SimpleDateFormat format() {
        // Locale.US keeps the digits ASCII, so the text sorts and parses the same on every device.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        // UTC makes texts written in different device zones compare in true time order.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return The current time as stored text.
     */
    static String currentDateString() {
        return toDateString(new Date());
    }

    /**
     * @return The given time as stored text.
     */
    static String toDateString(Date date) {
        return format().format(date);
    }

    /**
     * @return The time of a stored text, or null when the text is not one.
     */
    static Date toDate(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return A stored text as a date and time of the device's zone and locale, or the text
     *         itself when it is not a stored date.
     */
    static String toLocalText(String text) {
        // A null text is returned as null.
        Date date = text == null ? null : toDate(text);
        return date == null ? text : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
