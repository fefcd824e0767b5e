/*
 * Reports whether the app may post notifications by calling AppOpsManager.checkOpNoThrow through
 * reflection for the OP_POST_NOTIFICATION operation, using this app's uid and package. A returned
 * mode of 0 means allowed. Any failure along the way makes the answer true.
 */
package com.dorbevex.android.internal.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationsUtils {
  private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
  private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

  public static boolean isNotificationEnabled(Context context) {
    try {
      AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      ApplicationInfo appInfo = context.getApplicationInfo();
      String pkg = context.getApplicationContext().getPackageName();
      Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
      Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
      Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

      // The field is static, so the object passed to get is ignored.
      int value = (Integer) opPostNotificationValue.get(Integer.class);
      return 0 == ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, appInfo.uid, pkg));
    } catch (Throwable ignored) {
    }
    return true;
  }
}
