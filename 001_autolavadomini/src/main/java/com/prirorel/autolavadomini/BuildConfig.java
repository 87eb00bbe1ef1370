package com.prirorel.autolavadomini;

/**
 * Constantes del build. Quedan expuestas a todo el código vía BuildConfig.FIELD.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prirorel.autolavadomini";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean IS_DEMO = false;
}
