/*
 * Holds a whole-number temperature as a 16-bit value and moves it between decimal text and two
 * little-endian bytes. The constructor and both parse methods write the temperature field, which
 * getMqttBytes and getBytes read.
 */
package com.gardaria.gourmia.api.commands.gsv165;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTemperature implements Command {
    public static final byte CMD = 0x02;
    public static final String TOPIC = "temp";

    public short temperature;

    public CmdTemperature() {
    }

    public CmdTemperature(float temperature) {
        // Casting the float to short drops the fraction toward zero, so 180.7 becomes 180 and -3.9
        // becomes -3.
        this.temperature = (short) temperature;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(temperature).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // The low byte goes first, so 350 (0x015E) is written as {0x5E, 0x01}.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(temperature).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // After trimming, empty text yields 0. A decimal such as "180.5", or a value outside
        // -32768..32767, makes Short.valueOf throw NumberFormatException.
        String str = new String(bytes).trim();
        if (str.isEmpty()) {
            temperature = 0;
        } else {
            temperature = Short.valueOf(str);
        }
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Needs at least two bytes or BufferUnderflowException is thrown.
        temperature = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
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
