/*
 * Holds a time value under CMD 3 and topic "time". It is sent as decimal text or as a four-byte
 * little-endian int, and is read back only from the binary form.
 */
package com.gardaria.gourmia.api.commands.gmc700;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTime implements Command {
    public static final byte CMD = 3;
    public static final String TOPIC = "time";

    public int time;

    public CmdTime() {
        super();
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
        // Least significant byte first, so 300 (0x12C) becomes 2C 01 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(time).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        // no op
    }

    @Override
    public void parseBytes(byte[] data) {
        // Reads the first four bytes; shorter input throws BufferUnderflowException, and bytes
        // past the fourth are ignored.
        time = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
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
