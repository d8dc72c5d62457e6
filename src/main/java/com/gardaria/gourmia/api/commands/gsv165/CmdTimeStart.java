/*
 * Holds a 64-bit time_start value. It reads and writes this value as decimal text and writes it as
 * eight little-endian bytes. The getters return the fixed topic and type code.
 */
package com.gardaria.gourmia.api.commands.gsv165;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTimeStart implements Command {
    /**
     * The cast gives the bit pattern 0x99, which Java holds as the negative byte -103.
     */
    public static final byte CMD = (byte) -103;
    public static final String TOPIC = "time_start";
    public long time_start;

    public CmdTimeStart() {
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(time_start).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // The low byte goes first, so 1 becomes {0x01, 0, 0, 0, 0, 0, 0, 0}.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(time_start).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // After trimming, empty text yields 0. Anything that is not a whole number within long
        // range throws NumberFormatException.
        String str = new String(bytes).trim();
        if (str.isEmpty()) {
            time_start = 0;
        } else {
            time_start = Long.parseLong(str);
        }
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

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
