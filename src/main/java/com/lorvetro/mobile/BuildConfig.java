package com.lorvetro.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvetro.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.3";
  public static final int VERSION_CODE = 3;
  public static final String DEFAULT_API_BASE_URL = "https://app.example";
}
