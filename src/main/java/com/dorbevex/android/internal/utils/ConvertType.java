package com.dorbevex.android.internal.utils;

import java.util.Arrays;
import java.util.Date;

public class ConvertType {
  /**
   * Utility class must not be instantiated.
   */
  private ConvertType() {
  }

  /**
   * Readable text of an attribute value for the logs: dates as ISO 8601, arrays by their items.
   */
  public static String toString(Object value) {
    if (value instanceof Date) {
      return DateUtils.convertDateTimeToString((Date) value);
    }
    // Arrays.toString lists the items, e.g. [a, b]; String.valueOf on an array would give only its
    // type and hash.
    if (value instanceof Object[]) {
      return Arrays.toString((Object[]) value);
    }
    return String.valueOf(value);
  }
}
