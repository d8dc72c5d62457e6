/*
 * Reads and writes string, int and boolean values in one private SharedPreferences file shared by
 * every method, and opens it anew on each call. Writes go through apply, so a later read sees the
 * value at once while the disk write finishes in the background. Reads return the caller's default
 * when the key is absent.
 */
package com.gardaria.syncleosdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

public class SharedPreferenceHelper {
    /**
     * Every helper uses this file name, so all keys stored through this class share one namespace.
     */
    private static final String STORAGE_FILE = "SyncleoCustomerSupport";

    /**
     * Sets string preference.
     *
     * @param context application context
     * @param key     preference key
     * @param value   preference value
     */
    public static void setSharedPreferenceString(Context context, String key,
                                                 String value) {
        SharedPreferences preferences = context.getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply returns without waiting for the disk write and reports no failure; commit would
        // block and return a success flag instead.
        editor.apply();
    }

    /**
     * Sets integer preferrence.
     *
     * @param context application context
     * @param key     preference key
     * @param value   preference value
     */
    public static void setSharedPreferenceInt(Context context, String key,
                                              int value) {
        SharedPreferences preferences = context.getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context context, String key,
                                                  boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns defValue, which may be null, when the key is missing; a key stored under another
     * type makes SharedPreferences throw ClassCastException.
     */
    public static String getSharedPreferenceString(Context context, String key,
                                                   @Nullable String defValue) {
        SharedPreferences preferences = context.getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        return preferences.getString(key, defValue);
    }

    /**
     * Gets integer preferrence.
     *
     * @param context  application context
     * @param key      preference key
     * @param defValue default value returned if preference doesn't exist
     */
    public static int getSharedPreferenceInt(Context context, String key,
                                             int defValue) {
        SharedPreferences preferences = context.getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        return preferences.getInt(key, defValue);
    }

    /**
     * The default comes back only when the key is absent, not when the stored value is false.
     */
    public static boolean getSharedPreferenceBoolean(Context context,
                                                     String key, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences(
                STORAGE_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defValue);
    }

}
