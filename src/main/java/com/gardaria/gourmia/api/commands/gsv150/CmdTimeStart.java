/*
 * Holds a start time as a long. It is read from decimal MQTT text and written either back as text
 * or as eight little-endian bytes. There is no explicit constructor, so the value stays 0 until
 * parseMqttBytes or a direct field write sets it.
 */
package com.gardaria.gourmia.api.commands.gsv150;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTimeStart implements Command {
    public static final String TOPIC =  "time_start";
    public static final byte CMD =  (byte) -103;

    public long time_start;

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte getType() {
        return CMD;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(this.time_start).getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // A payload that is empty after trimming maps to 0, and non-numeric text throws
        // NumberFormatException.
        String time = new String(bytes).trim();
        if (time.isEmpty())
            this.time_start = 0;
        else this.time_start = Long.parseLong(time);
    }

    @Override
    public byte[] getBytes() {
        // Eight bytes hold the full long, so 1 is sent as 01 followed by seven 00 bytes.
        return ByteBuffer.allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(this.time_start)
                .array();
    }

    @Override
    public void parseBytes(byte[] bytes) {
    }

    @Override
    public String toString() {
        return "CmdTimeStart{" +
                "time_start=" + time_start +
                '}';
    }
}
