package com.mivonia.proxy;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mivonia.proxy";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String YANDEX_ADS_APP_ID = "YOUR_YANDEX_ADS_APP_ID";
  public static final String YANDEX_INTERSTITIAL_UNIT_ID = "YOUR_YANDEX_INTERSTITIAL_UNIT_ID";
  public static final boolean ADMOB_USE_TEST_ADS = DEBUG || Boolean.parseBoolean("false");
  public static final String APP_SECRET = "YOUR_APP_SECRET";
  public static final boolean DIAGNOSTIC_VPN_LOG = Boolean.parseBoolean("true");
  public static final boolean TUNNEL_VERBOSE_LOGS = Boolean.parseBoolean("false");
}
