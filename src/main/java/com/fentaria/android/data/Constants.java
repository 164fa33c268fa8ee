/*
 * Exposes the build's debug flag and reads this package's version code and name from the package
 * manager, falling back to 0 and an empty name when the lookup fails.
 */
package com.fentaria.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fentaria.android.AppBuildInfo;

/**
 * App-wide settings. The version code and name are read from the installed package, which takes
 * them from the manifest.
 */
public class Constants {

    public static final boolean DEBUG_MODE = AppBuildInfo.DEBUG;

    public static int getVerCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Looks up the app's own package with no extra flags; a NameNotFoundException becomes null,
     * which both getters turn into their default value.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
