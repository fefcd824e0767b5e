/*
 * Data binding variable ids; DataBinderMapperImpl maps them back to names.
 */
package com.orange.labs.mobilecarbonalyser;

public class BR {
  public static final int _all = 0;

  public static final int mainActivity = 1;
}
