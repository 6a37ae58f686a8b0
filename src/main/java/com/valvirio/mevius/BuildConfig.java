package com.valvirio.mevius;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvirio.mevius";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "material";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
}
