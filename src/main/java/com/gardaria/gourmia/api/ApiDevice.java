/*
 * Plain holder for one device record: a MAC address, vendor, name and token strings, and an
 * integer type, all printed field by field by toString.
 */
package com.gardaria.gourmia.api;

import com.gardaria.syncleolib.udp.model.MacAddress;

public class ApiDevice {
    public MacAddress mac;
    public String vendor;
    public int type;
    public String token;
    public String name;

    @Override
    public String toString() {
        return "ApiDevice{" +
                "mac=" + mac +
                ", vendor='" + vendor + '\'' +
                ", type=" + type +
                ", token='" + token + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
