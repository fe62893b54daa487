package com.talsaro.mosaiccreator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean DIRECT_UPDATES = true;
  public static final String APPLICATION_ID = "com.example.mosaiccreator";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
}
