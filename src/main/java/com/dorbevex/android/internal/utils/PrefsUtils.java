package com.dorbevex.android.internal.utils;

import android.content.SharedPreferences;

public class PrefsUtils {
  /**
   * Utility class must not be instantiated.
   */
  private PrefsUtils() {
  }

  /**
   * The editor is always applied asynchronously, whatever the method name says.
   */
  public static void commitOrApply(SharedPreferences.Editor editor) {
    editor.apply();
  }
}
