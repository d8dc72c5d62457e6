/*
 * Holds a time value and converts it between decimal text on the "time" topic and a four-byte
 * little-endian binary int, both through the single time field.
 */
package com.gardaria.gourmia.api.commands.gmc650;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTime implements Command {
    public static final byte CMD = 3;

    public static final String TOPIC = "time";

    public int time;

    public CmdTime() {
    }

    public CmdTime(int time) {
        this.time = time;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(time).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Lowest byte first, so a time of 60 becomes 3C 00 00 00.
        ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(time);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String value = new String(bytes).trim();
        if(value.isEmpty()) {
            time = 0;
            return;
        }

        // Parsing as a long and narrowing keeps only the low 32 bits instead of throwing, so
        // "4294967297" becomes 1.
        time = (int)Long.parseLong(value);
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the first four bytes; a shorter array throws BufferUnderflowException.
        time = b.getInt();
    }

    @Override
    public String toString() {
        return "CmdTime{" +
                "\ntime=" + time +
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
