package com.quarero.carnet.lottery;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quarero.carnet.lottery";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.0.58";
  public static final String HTTP_ADDR = "http://service-a.example";
  public static final String QY_ADDR = "http://service-b.example";
  public static final String VENDOR_CODE = "4008";
}
