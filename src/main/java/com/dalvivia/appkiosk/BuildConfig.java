package com.dalvivia.appkiosk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalvivia.Newsstand.news.UA";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "news_ua";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "4.9";
}
