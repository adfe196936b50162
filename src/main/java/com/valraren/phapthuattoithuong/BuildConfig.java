package com.valraren.phapthuattoithuong;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valraren.phapthuattoithuong";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "越南";
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "1.9.7";
}
