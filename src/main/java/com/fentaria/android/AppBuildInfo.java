/*
 * Fixed build constants that identify the app's package, release build variant, flavor and
 * version, with debugging off.
 */
package com.fentaria.android;

public final class AppBuildInfo {
  public static final String APPLICATION_ID = "com.fentaria.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mi";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.4.1";
  public static final boolean DEBUG = false;
}
