package com.dorbevex.android.internal.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class ApiVersionChecker {
  /**
   * Utility class must not be instantiated.
   */
  private ApiVersionChecker() {
  }

  /**
   * @return true when Google Play services are available on this device
   */
  public static boolean checkPlayServices(Context context) {
    // Any other result counts as unavailable, including the cases the user could fix by updating
    // or enabling Play services.
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
  }
}
