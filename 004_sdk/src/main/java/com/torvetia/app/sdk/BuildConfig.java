package com.torvetia.app.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.torvetia.app.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "globalNoad";
  public static final String FLAVOR_market = "global";
  public static final String FLAVOR_feature = "noad";
  public static final String BUILD_FLAVOUR = "g";
  public static final String BUILD_REPO = "sxa";
}
