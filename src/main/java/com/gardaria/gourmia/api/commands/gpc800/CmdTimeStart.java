/*
 * Holds a 64-bit start time under CMD 0x99 and topic "time_start", produced as decimal text or as
 * eight little-endian bytes. There is no constructor that takes a value, so callers set the public
 * field directly.
 */
package com.gardaria.gourmia.api.commands.gpc800;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTimeStart implements Command {

    /**
     * 0x99 is above the signed byte range, so the cast stores -103, and getType returns that
     * value.
     */
    public static final byte CMD = (byte) 0x99;
    public static final String TOPIC = "time_start";

    public long time_start;

    public CmdTimeStart() {
        super();
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(time_start).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Eight bytes, least significant first, so 1 becomes 01 followed by seven 00 bytes.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(time_start).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        // Strip surrounding whitespace
        String mqttStr = new String(data).trim();

        // Empty or whitespace-only text maps to 0; other non-numeric text makes Long.parseLong
        // throw NumberFormatException.
        if (mqttStr.isEmpty()) {
            time_start = 0;
        } else {
            time_start = Long.parseLong(mqttStr);
        }
    }

    @Override
    public void parseBytes(byte[] data) {
    }

    @Override
    public String toString() {
        return "CmdTimeStart{" +
                "time_start=" + time_start +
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
