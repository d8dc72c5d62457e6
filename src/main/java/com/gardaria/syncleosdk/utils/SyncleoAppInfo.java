/*
 * Gathers app and phone details as strings: install and update times from the package manager, app
 * and OS versions, a readable device name and the current Wi-Fi network name. getAppInstallTime,
 * getAppUpdateTime, getAppVersion and getDeviceWifiName read SyncleoSDK.appContext, which must be
 * set before they are called. A NameNotFoundException is logged and leaves an empty string, and
 * times are rendered in UTC through formatUtc.
 */
package com.gardaria.syncleosdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.gardaria.syncleosdk.SyncleoSDK;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SyncleoAppInfo {
    public static String getAppInstallTime() {
        String date = "";
        Context context = SyncleoSDK.appContext;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            // firstInstallTime is in epoch milliseconds, so it goes straight into Date; a value of
            // 0 would format as 1970-01-01T00:00:00Z.
            long installTimeStamp = packageInfo.firstInstallTime;
            date = formatUtc(new Date(installTimeStamp));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getAppUpdateTime() {
        String date = "";
        Context context = SyncleoSDK.appContext;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            long updateTimeStamp = packageInfo.lastUpdateTime;
            date = formatUtc(new Date(updateTimeStamp));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * The time as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, which the 'Z' names (not the phone's zone).
     */
    public static String formatUtc(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the phone's language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        String result = "";
        Context context = SyncleoSDK.appContext;
        PackageManager pm = context.getPackageManager();
        try {
            // versionName can be null, so the result may be null even when the lookup succeeds.
            result =
                    pm.getPackageInfo(SyncleoSDK.appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive: manufacturer "maker" with model "maker one" gives "Maker
        // One", but model "Maker one" gets the prefix again as "Maker Maker one".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getDeviceWifiName() {
        Context context = SyncleoSDK.appContext;
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            // Android wraps SSIDs that decode as UTF-8 in double quotes; replace strips every
            // quote character, including any inside the name.
            return ssid.replace("\"", "");
        } else {
            return ssid;
        }
    }

    /**
     * Uppercases the first letter at the start and the first letter after each whitespace and
     * leaves other characters as they are; a non-letter does not clear the flag, so "1st gen"
     * becomes "1St Gen". Null or empty input comes back unchanged.
     */
    private static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        char[] arr = text.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // continue skips the append below, because the uppercased character was already
                // added.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }
}
