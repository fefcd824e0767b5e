package com.dorbevex.android.internal.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
  private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
  private static final String DATE_PATTERN = "yyyy-MM-dd";

  /**
   * Utility class must not be instantiated.
   */
  private DateUtils() {
  }

  /**
   * A new formatter for each call, as SimpleDateFormat is not thread-safe. UTC and Locale.US make
   * the text the same on every device.
   */
  private static SimpleDateFormat format(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  public static String convertDateTimeToString(Date date) {
    return format(DATE_TIME_PATTERN).format(date);
  }

  public static String convertDateToString(Date date) {
    return format(DATE_PATTERN).format(date);
  }

  /**
   * Parses an ISO 8601 instant such as 2020-01-31T10:00:00Z or 2020-01-31T10:00:00.000+0100.
   * Returns null when the text is not such an instant.
   */
  public static Date parseDate(String text) {
    // Rewrites a trailing Z as +0000 and +01:00 as +0100, the offset form the Z pattern letter
    // parses.
    String normalized = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
    // Tries with milliseconds first, then without; e.g. 2020-01-31T10:00:00Z only matches the
    // second.
    for (String pattern : new String[]{DATE_TIME_PATTERN, "yyyy-MM-dd'T'HH:mm:ssZ"}) {
      try {
        return format(pattern).parse(normalized);
      } catch (ParseException ignored) {
        // try the next pattern
      }
    }
    return null;
  }
}
