/*
 * Reads the installed package's versionName from the PackageManager; NameNotFoundException is
 * passed up to the caller instead of being handled.
 */
package com.quavitor.findtranslator.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息工具。
 */
public class AppUtils {

    private AppUtils() {
    }

    /** 当前安装包的版本名 */
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
