/*
 * Reads the device's reply to a set-Wi-Fi command, which shares type -0x7E with CmdSetWifi. The
 * single status byte is stored in error and is compared against OK, NO_NETWORK, NO_AUTH_ERR or
 * CHANNEL_CHANGED.
 */
package com.gardaria.syncleolib.commands;

public class CmdSetWifiResponse implements Command {
    public static final byte CMD = -0x7E;

    public static final byte OK = 0;
    public static final byte NO_NETWORK = 1;
    public static final byte NO_AUTH_ERR = 2;
    public static final byte CHANNEL_CHANGED = 3;

    public int error;

    @Override
    public byte[] getBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseBytes(byte[] data) {
        // Only the first byte is read, as a signed value. An empty array throws
        // ArrayIndexOutOfBoundsException.
        error = data[0];
    }

    @Override
    public void parseMqttBytes(byte[] data) {

    }

    @Override
    public String toString() {
        return "CmdSetWifiResponse{\n" +
                "error=" + error +
                "}";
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
