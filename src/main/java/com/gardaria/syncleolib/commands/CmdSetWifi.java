/*
 * Builds the binary set-Wi-Fi command, type -0x7E, either from a BSSID, SSID and password, or as
 * the fixed RESET bytes when constructed with reset true.
 */
package com.gardaria.syncleolib.commands;

import com.gardaria.syncleolib.utils.ByteUtils;

public class CmdSetWifi implements Command {
    public byte[] bssid = new byte[6];
    public String ssid;
    public String pwd;

    public static final byte CMD = -0x7E;

    public static byte[] RESET = new byte[]{-1, -1, -1, -1, -1, -1, 0, 0};

    private boolean resetWifi = false;

    public CmdSetWifi(boolean reset) {
        resetWifi = reset;
    }

    public CmdSetWifi(byte[] bssid, String ssid, String pwd) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.pwd = pwd;
    }

    @Override
    public byte[] getBytes() {
        // The shared RESET array itself is returned, not a new array.
        if (resetWifi)
            return RESET;

        // Strings are encoded with the platform default charset. Each length is stored in one
        // byte, so a length above 255 wraps modulo 256.
        byte[] ssidBytes = ssid.getBytes();
        byte[] pwdBytes = pwd.getBytes();
        // The layout is: bssid, SSID length byte, SSID, password length byte, password. A 6-byte
        // BSSID with "home" and "secret12" gives 6+1+4+1+8 = 20 bytes, with 4 at index 6 and 8 at
        // index 11.
        byte[] result = new byte[bssid.length + 1 + ssidBytes.length + 1 + pwdBytes.length];
        int pos = 0;
        System.arraycopy(bssid, pos, result, pos, bssid.length);
        pos += bssid.length;

        // The fixed index 6 matches pos only when bssid is exactly 6 bytes long.
        result[6] = (byte)ssidBytes.length;
        pos++;
        System.arraycopy(ssidBytes, 0, result, pos, ssidBytes.length);
        pos += ssidBytes.length;

        result[pos++] = (byte)pwdBytes.length;
        System.arraycopy(pwdBytes, 0, result, pos, pwdBytes.length);

        return result;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseBytes(byte[] data) {

    }

    @Override
    public void parseMqttBytes(byte[] data) {

    }

    @Override
    public String toString() {
        return "CmdSetWifi{" +
                "bssid=" + ByteUtils.bytesToHex(bssid) +
                ", ssid='" + ssid + '\'' +
                ", pwd='" + pwd + '\'' +
            '}';
    }

    @Override
    public String getTopic() {
        return "";
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
