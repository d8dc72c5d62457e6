/*
 * Callbacks for requesting the Wi-Fi network list and for saving a chosen access point.
 */
package com.gardaria.gourmia.ui.configurator;

import com.gardaria.syncleolib.commands.AccessPoint;

public interface DeviceWifiListener {
    void onListWifiRequest();
    void onSaveWifi(AccessPoint accessPoint);
}
