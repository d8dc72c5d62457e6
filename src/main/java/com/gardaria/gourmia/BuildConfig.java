package com.gardaria.gourmia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gardaria.gourmia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minApi17";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.4.6";
  public static final boolean FABRIC_DISABLE = false;
  public static final String GIT_HASH = "aa61662";
}
