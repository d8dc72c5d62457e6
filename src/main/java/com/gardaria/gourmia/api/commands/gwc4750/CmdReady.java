/*
 * Keeps a ready flag as the byte 0x01 or 0x00. It converts the flag to the text "true" or "false"
 * for the MQTT "ready" topic, or to one raw byte tagged 0x05.
 */
package com.gardaria.gourmia.api.commands.gwc4750;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdReady implements Command {
    public static final String TOPIC = "ready";
    public static final byte CMD = 0x05;

    public byte ready;

    public CmdReady() {
    }

    public CmdReady(boolean ready) {
        this.ready = ready ? (byte) 0x01 : 0x00;

    }

    @Override
    public byte[] getMqttBytes() {
        // Any byte other than 0x01 is sent as "false", including other values stored by
        // parseBytes.
        return String.valueOf(ready == 0x01).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(ready).array();
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        // Boolean.parseBoolean ignores case and returns false for anything but "true". So "TRUE"
        // sets 0x01, while "yes" or an empty payload sets 0x00.
        ready = Boolean.parseBoolean(new String(payload)) ? (byte) 0x01 : 0x00;

    }

    @Override
    public void parseBytes(byte[] payload) {
        ready = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).get();
    }

    @Override
    public String toString() {
        return "CmdReady{" +
                "\nready=" + ready +
                '}';
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }


    @Override
    public byte getType() {
        return CMD;
    }

}
