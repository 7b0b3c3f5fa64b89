package com.belvalix.oxide;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.belvalix.oxide";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.3.1-alpha";
  public static final String BASE_URL = "https://api.example/api/v1/";
  public static final boolean IS_DEV = false;
  public static final String WEB_APP_URL = "https://app.example";
}
