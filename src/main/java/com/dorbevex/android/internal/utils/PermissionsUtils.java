package com.dorbevex.android.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsUtils {
  /**
   * Utility class must not be instantiated.
   */
  private PermissionsUtils() {
  }

  /**
   * True only if ACCESS_FINE_LOCATION itself is granted to this app.
   */
  public static boolean hasFineLocationPermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Checks ACCESS_COARSE_LOCATION alone; a caller that accepts either permission must test both.
   */
  public static boolean hasCoarseLocationPermission(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }
}
