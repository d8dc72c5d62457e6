/*
 * Value holder for device type, chip id and MAC, printed field per line.
 */
package com.gardaria.syncleolib.udp.model;

public class DeviceInfo {
    public short device_type;
    public int chip_id;
    public MacAddress mac;

    public DeviceInfo(int device_type, int chip_id, MacAddress mac) {
        // Keeps only the low 16 bits, so 0x12345 is stored as 0x2345.
        this.device_type = (short) device_type;
        this.chip_id = chip_id;
        this.mac = mac;
    }

    public String toString(){
        return "DeviceInfo {"+"\n"
                +"device_type=" + device_type+"\n"
                +"chip_id=" + chip_id+"\n"
                +"mac=" + mac+"\n"
                +"}";
    }
}
