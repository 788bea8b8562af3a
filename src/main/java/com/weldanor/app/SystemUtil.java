/*
 * Static helpers that read and write strings in one private SharedPreferences file named
 * "SystemUtil". They also report the installed versionCode and the device's brand and model from
 * Build.
 */
package com.weldanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.pm.PackageInfoCompat;

/**
 * 系统工具：本地保存的键值、应用版本和设备信息
 */
public class SystemUtil {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("SystemUtil", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored string, or "" when there is none.
     */
    public static String getValue(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void saveValue(Context context, String key, String value) {
        // commit() writes to disk synchronously and returns whether it succeeded; that result is
        // ignored here.
        preferences(context).edit().putString(key, value).commit();
    }

    /**
     * The installed versionCode, or 0 when the package can't be found.
     */
    public static long getAppVersionCode(Context context) {
        try {
            // getLongVersionCode gives a long, which on API 28 and later also carries
            // versionCodeMajor in its high bits.
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers cannot tell 0 from a real versionCode of 0.
            return 0;
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
