package com.elrelix.app.ad.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.elrelix.app.ad.lib";
  public static final String LIBRARY_PACKAGE_NAME = "com.elrelix.app.ad.lib";

  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String SCREEN_OPIRENTATION = "portrait";
  public static final String APP_PLATFORM = "com.elrelix.app.platform.LyPlatform";
  public static final String APP_ID = "YOUR_APP_ID";
  public static final boolean DISABLE_AD = false;
}
