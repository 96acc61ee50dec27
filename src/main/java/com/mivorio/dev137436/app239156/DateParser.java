/*
 * Formats and parses dates with a new SimpleDateFormat for each call, set to US locale, UTC and
 * strict parsing. parse tries each pattern in FORMATS in turn and returns the first date that
 * parses.
 */
package com.mivorio.dev137436.app239156;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app stores them (sortable text, UTC) and as feeds give them (RFC 822, ISO 8601).
 */
public final class DateParser {

    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    /**
     * The order matters because DateFormat.parse(String) need not use the whole text, so a shorter
     * pattern listed earlier could match only a prefix and drop the time; that is why yyyy-MM-dd
     * comes last.
     */
    private static final String[] FORMATS = {
            STORED,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Building a new instance per call means no SimpleDateFormat, which is not thread-safe, is
     * shared between threads.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict mode rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        return format;
    }

    /** The current time in the stored form. */
    public static String currentDateString() {
        return format(STORED).format(new Date());
    }

    /** The date in the stored form, which sorts as text in time order. */
    public static String toDateString(Date date) {
        return format(STORED).format(date);
    }

    /** The date of a stored or feed date text, or null when it can't be parsed. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : FORMATS) {
            try {
                // Example: for "2008-06-03T11:05:30Z" the stored form fails at the T, the three
                // EEE forms and the d MMM form fail, and the .SSS form fails at the missing dot;
                // the form with XXX then parses it as UTC.
                return format(pattern).parse(trimmed);
            } catch (ParseException e) {
                // tries the next form
            }
        }
        return null;
    }

    /** The date relative to now, as "5 minutes ago". */
    public static String formatRelative(Date date, Date now) {
        // MINUTE_IN_MILLIS is the smallest unit shown, so seconds are never reported; date and now
        // must not be null.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
