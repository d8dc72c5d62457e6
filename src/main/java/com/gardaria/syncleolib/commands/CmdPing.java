/*
 * A ping of type -0x01 with no payload. getBytes returns null, the MQTT payload is empty, both
 * parse methods ignore their input, and the topic is empty.
 */
package com.gardaria.syncleolib.commands;

public class CmdPing implements Command {
    public static final byte CMD = -0x01;
    
    @Override
    public byte[] getBytes() {
        return null;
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
        return "CmdPing{}";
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
