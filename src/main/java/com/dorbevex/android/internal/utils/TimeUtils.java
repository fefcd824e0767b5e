package com.dorbevex.android.internal.utils;

public class TimeUtils {
  /**
   * Utility class must not be instantiated.
   */
  private TimeUtils() {
  }

  /**
   * The wall-clock time used for logs, sessions and alarms.
   */
  public static long getCurrentTimeMillis() {
    // Wall-clock time, so it jumps when the device clock is changed.
    return System.currentTimeMillis();
  }
}
