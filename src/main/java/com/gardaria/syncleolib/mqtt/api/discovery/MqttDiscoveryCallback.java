/*
 * Listener told, with a DiscoveredDevice, when a device appears and when it disappears.
 */
package com.gardaria.syncleolib.mqtt.api.discovery;

import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public interface MqttDiscoveryCallback {
    void onDeviceFound(DiscoveredDevice device);
    void onDeviceLost(DiscoveredDevice device);
}
