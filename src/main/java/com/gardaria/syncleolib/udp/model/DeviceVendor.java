/*
 * Groups a vendor's name, its discovery Magics, and MQTT host and base strings, compared by value
 * across all four fields.
 */
package com.gardaria.syncleolib.udp.model;

public class DeviceVendor {
    public String name;
    public Magics magics;
    public String mqttHost;
    public String mqttBase;

    public DeviceVendor(String name, Magics magics, String mqttHost, String mqttBase){
        this.name = name;
        this.magics = magics;
        this.mqttHost = mqttHost;
        this.mqttBase = mqttBase;
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        DeviceVendor that = (DeviceVendor)o;

        // Each comparison is null-safe: two nulls match, and a null never matches a non-null.
        // Magics compare by array contents through Magics.equals.
        if(name != null ? !name.equals(that.name) : that.name != null) return false;
        if(magics != null ? !magics.equals(that.magics) : that.magics != null) return false;
        if(mqttHost != null ? !mqttHost.equals(that.mqttHost) : that.mqttHost != null)
            return false;
        return mqttBase != null ? mqttBase.equals(that.mqttBase) : that.mqttBase == null;
    }

    /**
     * Built from the same four fields as equals, with null counting as 0, so equal vendors hash
     * alike.
     */
    @Override public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (magics != null ? magics.hashCode() : 0);
        result = 31 * result + (mqttHost != null ? mqttHost.hashCode() : 0);
        result = 31 * result + (mqttBase != null ? mqttBase.hashCode() : 0);
        return result;
    }

    /**
     * Prints only name and magics, and a null magics throws NullPointerException here.
     */
    public String toString() {
        return  "DeviceVendor{"+"\n"+
                "\tname="+name+"\n"+
                "\tmagics="+magics.toString()+"\n"+
                "}";
    }
}
