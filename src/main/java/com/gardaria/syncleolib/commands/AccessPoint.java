/*
 * One scanned Wi-Fi network: BSSID, SSID, channel, signal strength, a numeric auth code and an
 * optional key set afterwards. Instances sort by rssi.
 */
package com.gardaria.syncleolib.commands;

import android.support.annotation.NonNull;

import java.util.Arrays;

public class AccessPoint implements Comparable {
    private byte[] bssid;
    private String ssid;
    private int channel;
    private int rssi;
    private int auth;
    private String key;

    public AccessPoint(byte[] bssid, String ssid, int channel, int rssi, int auth) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.channel = channel;
        this.rssi = rssi;
        this.auth = auth;
    }

    /**
     * Maps an auth text to a code: WEP 1, WPA+WPA2 4, WPA2 3, WPA 2. The order matters because
     * "WPA+WPA2-PSK" also contains "WPA2" and "WPA". Text matching none of them leaves auth at 0,
     * and key is never set by either constructor.
     */
    public AccessPoint(byte[] bssid, String ssid, int channel, int rssi, String auth) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.channel = channel;
        this.rssi = rssi;

        if(auth.toUpperCase().contains("WEP"))
            this.auth = 1;
        else if(auth.toUpperCase().contains("WPA+WPA2"))
            this.auth = 4;
        else if(auth.toUpperCase().contains("WPA2"))
            this.auth = 3;
        else if(auth.toUpperCase().contains("WPA"))
            this.auth = 2;

    }

    public byte[] getBssid() {
        return bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public int getChannel() {
        return channel;
    }

    public int getRssi() {
        return rssi;
    }

    public int getAuth() {
        return auth;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "AccessPoint{" +
                "bssid=" + Arrays.toString(bssid) +
                ", ssid='" + ssid + '\'' +
                ", channel=" + channel +
                ", rssi=" + rssi +
                ", auth=" + auth +
                '}';
    }

    @Override
    public int compareTo(@NonNull Object o) {
        AccessPoint ap = (AccessPoint)o;
        if(ap.getRssi() > rssi)
            return -1;
        else if(ap.getRssi() == rssi)
            return 0;
        return 1;
    }
}
