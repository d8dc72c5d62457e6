/*
 * Wraps an on/off flag whose only real encoding is one byte, 1 for on and 0 for off. The text form
 * is an empty array, and both parse methods leave the flag as it is.
 */
package com.gardaria.gourmia.api.commands.gmf2600;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdCapture implements Command {

    public static final byte CMD = 0x60;
    public static final String TOPIC = "on";

    /**
     * Is 0 after the no-argument constructor; the boolean constructor only ever stores 1 or 0.
     */
    public byte enable;

    public CmdCapture() {
        super();
    }

    public CmdCapture(boolean enable) {
        this.enable = enable ? (byte) 1 : (byte) 0;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getBytes() {
        // A single byte, so the byte order has no effect.
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(enable).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {

    }

    @Override
    public void parseBytes(byte[] data) {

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
