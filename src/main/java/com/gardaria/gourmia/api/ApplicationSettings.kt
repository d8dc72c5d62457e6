package com.gardaria.gourmia.api

import com.gardaria.gourmia.utils.Preferences

/**
 * User settings kept in Preferences, so they outlive the process (the pairing state must survive
 * a trip to the system Wi-Fi settings).
 */
object ApplicationSettings {
    private val prefs get() = Preferences.prefs

    var pairToDevice: Boolean
        get() = prefs.getBoolean("pairToDevice", false)
        set(value) = prefs.edit().putBoolean("pairToDevice", value).apply()

    var connectToAP: String
        get() = prefs.getString("connectToAP", "")!!
        set(value) = prefs.edit().putString("connectToAP", value).apply()

    var pairToDeviceType: Int
        get() = prefs.getInt("pairToDeviceType", 0)
        set(value) = prefs.edit().putInt("pairToDeviceType", value).apply()

    // Kotlin callers use both the property and getTemperatureInC()/setTemperatureInC(), so the
    // property's JVM accessors are renamed to let the functions keep the get/set names.
    @get:JvmName("temperatureInC") @set:JvmName("temperatureInC")
    var temperatureInC: Boolean
        get() = getTemperatureInC()
        set(value) = setTemperatureInC(value)

    fun getTemperatureInC() = prefs.getBoolean("temperatureInC", false)

    fun setTemperatureInC(value: Boolean) = prefs.edit().putBoolean("temperatureInC", value).apply()

    fun setRecipeId(recipeId: Int) = prefs.edit().putInt("recipeId", recipeId).apply()
}
