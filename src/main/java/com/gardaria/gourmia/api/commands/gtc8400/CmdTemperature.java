/*
 * Uses the same temperature encodings as the gta2800 version under command byte 0x04: decimal text
 * for MQTT and a two-byte little-endian short for the binary path.
 */
package com.gardaria.gourmia.api.commands.gtc8400;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTemperature implements Command {

    public static final byte CMD = 0x04;

    public static final String TOPIC = "temp";

    public int temperature;

    public CmdTemperature() {
    }

    public CmdTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public byte[] getMqttBytes() {
        // Narrowing to short first makes the MQTT text match what the binary form carries, e.g.
        // 40000 is sent as "-25536".
        return String.valueOf((short) temperature).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) temperature).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {

        String str = new String(bytes);

        // Only an empty string maps to 0; whitespace or non-digit text makes parseInt throw
        // NumberFormatException.
        temperature = str.isEmpty() ? 0 : Integer.parseInt(str);
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Reads the first two bytes as a signed short; fewer than two throws
        // BufferUnderflowException.
        temperature = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    @Override
    public String toString() {
        return "CmdTemperature{\n" +
                "temperature=" + temperature +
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
