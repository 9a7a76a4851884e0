package com.pelrobex.World.googleplay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelrobex.World.googleplay";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 1141;
  // Field from default config.
  public static final String VERSION_NAME = "8.9.1";
}
