/*
 * Reports location access as a string: "1" when either fine or coarse location permission is
 * granted to the calling process or this app, else "0".
 */
package com.pridenia.plugin.provider.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
    // 是否有定位权限，有返回"1"，否则返回"0"
    public static String checkLocationPermission(Context context) {
        boolean granted = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return granted ? "1" : "0";
    }
}
