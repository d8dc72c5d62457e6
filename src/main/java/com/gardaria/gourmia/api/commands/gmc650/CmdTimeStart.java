/*
 * Holds a long start time for the "time_start" topic and converts it between decimal text and an
 * eight-byte little-endian binary form.
 */
package com.gardaria.gourmia.api.commands.gmc650;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTimeStart implements Command {
    /**
     * 0x99 does not fit a signed byte, so the cast makes getType return -103.
     */
    public static final byte CMD = (byte)0x99;

    public static final String TOPIC = "time_start";
    /**
     * Has no value constructor, so it is set by parseMqttBytes or by assigning the public field.
     */
    public long time_start;

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(time_start).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // All 64 bits are written lowest byte first, giving an eight-byte array.
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(time_start);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Trimmed text is parsed as a long; blank gives 0 and non-numeric text throws
        // NumberFormatException.
        String value = new String(bytes).trim();
        if(value.isEmpty()) {
            time_start = 0;
            return;
        }

        time_start = Long.parseLong(value);
    }

    @Override
    public void parseBytes(byte[] bytes) {
    }

    @Override
    public String toString() {
        return "CmdTimeStart{"
                + "time_start=" + time_start
                + '}';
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
