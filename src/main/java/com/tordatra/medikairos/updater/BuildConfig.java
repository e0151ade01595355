package com.tordatra.medikairos.updater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.tordatra.medikairos.updater";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String MEDIKAIROS_PACKAGE = "com.tordatra.medikairos";
  public static final String BASE_URL = "https://prod.api.example/";
  public static final String PATH_APP_VERSION = "medikairos-public/app-version/latest";
}
