/*
 * Receives discovery events on the main thread. Found also fires when a known address changes
 * identity or pairing mode; lost fires when a device goes silent or is replaced.
 */
package com.gardaria.syncleolib.udp.api.discovery;

import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public interface UdpDiscoveryCallback {
    /**
     * This is callback launched when new device was found via UDP discovery
     *
     * @param discoveredDevice discovered device
     */
    void onDeviceFound(DiscoveredDevice discoveredDevice);

    /**
     * This is callback launched when device was lost
     *
     * @param discoveredDevice lost device
     */
    void onDeviceLost(DiscoveredDevice discoveredDevice);
}
