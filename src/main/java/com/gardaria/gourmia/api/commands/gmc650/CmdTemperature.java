/*
 * Holds a temperature and converts it between decimal text on the "temp" topic and a two-byte
 * little-endian binary value; the int field is shared by both directions.
 */
package com.gardaria.gourmia.api.commands.gmc650;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTemperature implements Command {
    public static final byte CMD = 2;

    public static final String TOPIC = "temp";

    public int temperature;

    public CmdTemperature() {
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
        // Only the low 16 bits are kept: 300 becomes 2C 01, while 40000 would come back as -25536.
        ByteBuffer b = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) temperature);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Trimming lets padded payloads parse; a blank one gives 0 instead of throwing.
        String value = new String(bytes).trim();
        if(value.isEmpty()) {
            temperature = 0;
            return;
        }

        // Non-numeric text throws NumberFormatException.
        temperature = Integer.valueOf(value);
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // getShort sign-extends, so the bytes FF FF read back as -1 rather than 65535.
        temperature = b.getShort();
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
