/*
 * Wraps the DiscoveredDevice given at construction and exposes it, alongside send and close entry
 * points for commands to that device.
 */
package com.gardaria.syncleolib.udp.api.connection;

import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public class DeviceConnection {
    private DiscoveredDevice mDevice;

    public DeviceConnection(DiscoveredDevice device) {
        mDevice = device;
    }

    public DiscoveredDevice getDevice() {
        return mDevice;
    }

    public void send(Command command) {

    }

    public void close() {

    }
}
