/*
 * Carries a whole-number temperature, written as decimal text for MQTT and as a two-byte
 * little-endian short for binary. The binary form is narrower than the int field, so only the low
 * 16 bits survive a getBytes and parseBytes round trip.
 */
package com.gardaria.gourmia.api.commands.gsv140;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTemperature implements Command {
    public static final String TOPIC =  "temp";
    public static final byte CMD =  (byte) 2;

    public int temperature;

    public CmdTemperature() {}

    public CmdTemperature(int temperature) {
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
        return String.valueOf(this.temperature).getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) { /* void */ }

    @Override
    public byte[] getBytes() {
        // For example, 180 becomes B4 00, while 70000 is cast to the short 4464 and sent as 70 11.
        return ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) this.temperature)
                .array();
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // getShort sign-extends, so the bytes FF FF read back as -1 rather than 65535.
        this.temperature = buffer.getShort();
    }

    @Override
    public String toString() {
        return "CmdTemperature{" +
                "\ntemperature=" + temperature +
                '}';
    }
}
