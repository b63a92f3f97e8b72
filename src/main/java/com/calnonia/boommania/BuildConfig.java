package com.calnonia.boommania;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnonia.boommania";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1009081;
  public static final String VERSION_NAME = "1.9.81";
}
