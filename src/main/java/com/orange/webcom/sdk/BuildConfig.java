package com.orange.webcom.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.orange.webcom.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String WEBCOM_URL = "https://io.datasync.orange.com";
  public static final String AUTH_CALLBACK_HOST_PREFIX = "android-";
  public static final String AUTH_CALLBACK_SCHEME = "webcom";
  public static final boolean IGNORE_SSL_ERRORS = false;
  public static final int LOG_LEVEL = 7;
}
