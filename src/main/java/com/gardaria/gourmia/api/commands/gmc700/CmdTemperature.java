/*
 * Holds a temperature under CMD 2 and topic "temp". It goes out as decimal text or as a two-byte
 * little-endian short, and is read back only from the binary form.
 */
package com.gardaria.gourmia.api.commands.gmc700;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTemperature implements Command {
    public static final byte CMD = 2;
    public static final String TOPIC = "temp";

    /**
     * Stored as an int, but the binary form keeps only 16 bits of it.
     */
    public int temperature;

    public CmdTemperature() {
        super();
    }

    public CmdTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(temperature).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Narrows to short, so 200 becomes C8 00, while values outside -32768..32767 wrap: 40000
        // is written as 40 9C and parses back as -25536.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) temperature).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        // no op
    }

    @Override
    public void parseBytes(byte[] data) {
        // Reads the first two bytes; fewer than two throws BufferUnderflowException, and any extra
        // bytes are ignored.
        temperature = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    @Override
    public String toString() {
        return "CmdTemperature{" +
                "\ntemperature=" + temperature +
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
