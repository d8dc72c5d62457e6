/*
 * Keeps one process-wide WifiManager, taken from the application context, and reports whether
 * Wi-Fi is on, whether it is connected and the current SSID. initWifiConnectivityApi must run
 * first; until then getCurrentWifi, checkWifiOn and checkWifiConnected (through checkWifiOn) throw
 * NullPointerException.
 */
package com.gardaria.wificonnectivitylib

import android.content.Context
import android.net.wifi.WifiManager

object WifiConnectivityApi {
    private val TAG = WifiConnectivityApi::class.java.simpleName
    private var context: Context? = null
    private var wifiManager: WifiManager? = null
    var homeWifi: String? = null

    fun initWifiConnectivityApi(context: Context) {
        this.context = context.applicationContext
        this.wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    fun getCurrentWifi(): String {
        if (wifiManager?.isWifiEnabled ?: throw NullPointerException()) {
            val wifiInfo = wifiManager?.connectionInfo
            return wifiInfo?.ssid ?: ""
        } else {
            return ""
        }
    }

    fun checkWifiConnected(): Boolean {
        return if (checkWifiOn()) {
            val wifiInfo = wifiManager?.connectionInfo
            // A networkId of -1 means Wi-Fi is on but joined to no network, so this yields false.
            wifiInfo?.networkId != -1
        } else {
            false
        }
    }

    fun checkWifiOn(): Boolean = wifiManager?.isWifiEnabled ?: throw NullPointerException()
}
