/*
 * Holds a ready flag as the byte 1 or 0 and converts it between the text "true" or "false" on the
 * "ready" topic and one binary byte.
 */
package com.gardaria.gourmia.api.commands.gcm1120;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdReady implements Command {
    public static final byte CMD = 5;

    public static final String TOPIC = "ready";

    public byte ready;

    public CmdReady() {
    }

    public CmdReady(boolean ready) {
        // The boolean is stored as 1 or 0 because the field and the binary form are both a byte.
        this.ready = ready ? (byte)1 : 0;
    }

    @Override
    public byte[] getMqttBytes() {
        // Only exactly 1 counts as true, so a byte of 2 read by parseBytes would be sent as
        // "false".
        return String.valueOf(ready == 1).getBytes();
    }

    @Override
    public byte[] getBytes() {
        ByteBuffer b = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(ready);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Boolean.parseBoolean ignores case, so "TRUE" gives 1 and anything else, empty text
        // included, gives 0.
        ready = Boolean.parseBoolean(new String(bytes)) ? (byte)1 : 0;
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        ready = b.get();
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
