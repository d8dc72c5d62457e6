package com.gardaria.gourmia.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's SharedPreferences file, opened once from the Application; ApplicationSettings keeps
 * its values here.
 */
class Preferences {
    companion object {
        lateinit var prefs: SharedPreferences

        fun init(context: Context) {
            prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        }
    }
}
