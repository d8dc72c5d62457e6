/*
 * Callback contract for device events: a connection, a reset, an available update keyed by a MAC
 * string, and a command with its raw payload.
 */
package com.gardaria.gourmia.api;

import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public interface DeviceManagerCallback {
    public void onDeviceConnected(DiscoveredDevice device);
    public void onDeviceReset();
    public void onDeviceUpdateAvailable(String mac);
    public void onDeviceCommand(DiscoveredDevice device, int command, byte[] data);
}
