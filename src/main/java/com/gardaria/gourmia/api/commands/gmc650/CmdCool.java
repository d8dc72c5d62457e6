/*
 * Holds a cooling on/off flag as a byte, converting it between "true" or "false" text on the
 * "cool" topic and one binary byte.
 */
package com.gardaria.gourmia.api.commands.gmc650;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdCool implements Command {
    public static final byte CMD = 6;

    public static final String TOPIC = "cool";

    public byte cool;

    public CmdCool() {
    }

    public CmdCool(boolean cool) {
        this.cool = cool ? (byte)1 : 0;
    }

    @Override
    public byte[] getMqttBytes() {
        // Publishes "true" only when cool equals 1; 0 and every other byte give "false".
        return String.valueOf(cool == 1).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // One byte is written, so the little-endian setting changes nothing.
        ByteBuffer b = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(cool);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Parsing never throws: "true" in any case gives 1 and all other text gives 0.
        cool = Boolean.parseBoolean(new String(bytes)) ? (byte)1 : 0;
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The first byte is copied as is; an empty array throws BufferUnderflowException.
        cool = b.get();
    }

    @Override
    public String toString() {
        return "CmdCool{" +
                "\ncool=" + cool +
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
