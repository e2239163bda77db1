package com.lanravo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final String PRECISE_UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * The current time as ISO-8601 in UTC with milliseconds, e.g. "2020-03-14T09:26:53.589Z".
     * A new formatter is made on each call because SimpleDateFormat is not thread safe.
     */
    public static String getPreciseUtcDatetimeAsString() {
        SimpleDateFormat format = new SimpleDateFormat(PRECISE_UTC_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
