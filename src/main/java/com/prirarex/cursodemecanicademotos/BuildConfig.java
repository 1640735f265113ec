package com.prirarex.cursodemecanicademotos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prirarex.cursodemecanicademotos";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  /**
   * If enabled, the app will show debug Logs
   */
  public static final boolean LOGS = false;
  /**
   * If enabled, the app will use dev environment resources
   */
  public static final boolean DEV_ENVIRONMENT = false;
}
