/*
 * Carries a measured temperature reading as a float under its own topic, with a negative type
 * byte. It uses the same text and four-byte float encodings as the set temperature. Either MQTT or
 * binary input can fill the value, and either output form can be produced from it.
 */
package com.gardaria.gourmia.api.commands.gsv150;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTemperatureCurrent implements Command {
    public static final String TOPIC =  "temp_current";
    public static final byte CMD =  (byte) -1;

    public float temperature;

    public CmdTemperatureCurrent() {}

    public CmdTemperatureCurrent(float temperature) {
        this.temperature = temperature;
    }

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
        // Float's string form switches to exponent notation for small or large readings, so 0.0001
        // becomes "1.0E-4".
        return String.valueOf(this.temperature).getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String temperature = new String(bytes).trim();
        // A payload that is blank after trimming reads as 0 rather than throwing.
        if (temperature.isEmpty())
            this.temperature = 0;
        else this.temperature = Float.valueOf(temperature);
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(this.temperature)
                .array();
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Needs four bytes; for example, 00 00 C8 41 decodes to 25.0.
        this.temperature = buffer.getFloat();
    }

    @Override
    public String toString() {
        return "CmdTemperatureCurrent{" +
                "\ntemperatureCurrent=" + temperature +
                '}';
    }
}
