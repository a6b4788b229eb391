/*
 * Holds the update server addresses as static fields shared by every caller, and reads the
 * installed app's version name and the device model.
 */
package com.pridenia.plugin.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 更新服务器地址与本机信息
 */
public class UpdateConfig {
    // version.json 的地址
    public static String versionFileUrl;
    // 安装包所在目录的地址，以 "/" 结尾
    public static String downLoadApkUrl;

    // 本地版本名
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    // 设备型号
    public static String getPhoneModel() {
        return Build.MODEL;
    }
}
