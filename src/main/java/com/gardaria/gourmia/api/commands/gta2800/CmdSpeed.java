/*
 * Holds a speed value that travels on the binary path as one byte; its MQTT encoding is an empty
 * array.
 */
package com.gardaria.gourmia.api.commands.gta2800;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdSpeed implements Command {

    public static final byte CMD = 0x07;

    public static final String TOPIC = "speed";

    public int speed;

    public CmdSpeed() {
    }

    public CmdSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public byte[] getMqttBytes() {
        return "".getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Only the low 8 bits of speed are sent, e.g. 300 goes out as 0x2C.
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) speed).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {

    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Reads the first byte sign-extended, so bytes 0x80 to 0xFF give -128 to -1; an empty
        // array throws.
        speed = bytes[0];
    }

    @Override
    public String toString() {
        return "CmdSpeed{\n" +
                "speed=" + speed +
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
