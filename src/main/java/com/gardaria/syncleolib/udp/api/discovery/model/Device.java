/*
 * Plain holder for a device's socket address, DeviceInfo and pairing byte, wrapped by RecordStore
 * and copied field by field into DiscoveredDevice.
 */
package com.gardaria.syncleolib.udp.api.discovery.model;

import com.gardaria.syncleolib.udp.model.DeviceInfo;

import java.net.InetSocketAddress;

public class Device {
    public InetSocketAddress addr;
    public DeviceInfo info;
    public byte pairing;

    public String toString(){
        return "Device {" + "\n"
                + "addr="+addr.toString() + "\n"
                + "info="+info.toString() + "\n"
                + "pairing" + pairing + "\n"
                + "}";
    }
}
