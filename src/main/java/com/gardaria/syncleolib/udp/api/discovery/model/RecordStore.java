/*
 * Holds a Device together with a lastrecv flag and a stablerecv int. DiscoveredDevice reads only
 * the device.
 */
package com.gardaria.syncleolib.udp.api.discovery.model;

public class RecordStore {
    public Device device;
    public boolean lastrecv;
    public int stablerecv;
}
