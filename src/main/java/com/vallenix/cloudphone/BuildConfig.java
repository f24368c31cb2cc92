package com.vallenix.cloudphone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gg.cloudphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ggphone_通用_";
  public static final int VERSION_CODE = 10633;
  public static final String VERSION_NAME = "1.6.33";
  public static final boolean ENABLE_DEBUG_FEATURE = Boolean.parseBoolean("false");
  public static final String FLAVOR_store = "通用_";
  public static final String FLAVOR_brand = "ggphone_";
}
