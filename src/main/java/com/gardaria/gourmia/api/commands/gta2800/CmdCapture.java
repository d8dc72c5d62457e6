/*
 * Carries a single on/off flag for the binary command path; the flag is set through the boolean
 * constructor or the public field and is encoded by getBytes as one byte.
 */
package com.gardaria.gourmia.api.commands.gta2800;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdCapture implements Command {

    public static final byte CMD = 0x60;

    public static final String TOPIC = "on";

    public byte enable;

    public CmdCapture() {
    }

    public CmdCapture(boolean value) {
        // Maps true to 1 and false to 0, the only two values the boolean constructor can store.
        this.enable = value ? (byte) 1: 0;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getBytes() {
        // Emits exactly one byte, 0x01 or 0x00 when built from a boolean; the byte order setting
        // has no effect on a single byte.
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(enable).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {

    }

    @Override
    public void parseBytes(byte[] bytes) {

    }

    @Override
    public String getTopic() {
        return null;
    }

    @Override
    public byte getType() {
        return 0;
    }
}
