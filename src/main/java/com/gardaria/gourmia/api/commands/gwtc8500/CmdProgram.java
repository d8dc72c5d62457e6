/*
 * Keeps the strength as an int and maps it to the MQTT "strength" words or to a single byte under
 * type 0x01. The text parser falls back to light on any unrecognized payload, while the encoder
 * sends an empty string for unknown values.
 */
package com.gardaria.gourmia.api.commands.gwtc8500;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdProgram implements Command {
    public static final String TOPIC = "strength";

    public static final byte CMD = 0x01;
    public static final byte PROGRAM_LIGHT = 0x00;
    public static final byte PROGRAM_MEDIUM = 0x01;
    public static final byte PROGRAM_STRONG = 0x02;

    /**
     * Held as an int but sent as one byte, so only values from -128 to 127 survive getBytes
     * unchanged.
     */
    public int program;

    public CmdProgram() {
    }

    public CmdProgram(int program) {
        this.program = program;
    }

    @Override
    public byte[] getMqttBytes() {
        String str = "";
        if (program == PROGRAM_LIGHT) str = "light";
        else if (program == PROGRAM_MEDIUM) str = "medium";
        else if (program == PROGRAM_STRONG) str = "strong";
        return str.getBytes();
    }

    @Override
    public byte[] getBytes() {
        // The cast drops the high bits, so program 258 is sent as 2, the same byte as strong.
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) program).array();
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        String str = new String(payload);
        if (str.equals("medium")) program = PROGRAM_MEDIUM;
        else if (str.equals("strong")) program = PROGRAM_STRONG;
        else program = PROGRAM_LIGHT;
    }

    @Override
    public void parseBytes(byte[] payload) {
        // The signed byte is widened to int, so a raw 0xFF is stored as -1.
        program = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).get();
    }

    @Override
    public String toString() {
        return "CmdProgram{" +
                "\nprogram=" + program +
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
