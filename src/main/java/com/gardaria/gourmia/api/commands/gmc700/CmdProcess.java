/*
 * Holds a process mode and converts it to and from two payload forms under CMD 1 and topic "cook":
 * a word for the text form and one raw byte for the binary form. Callers set the mode through a
 * constructor or the public field, then request bytes or parse bytes back into that field.
 */
package com.gardaria.gourmia.api.commands.gmc700;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdProcess implements Command {
    public static final byte CMD = 1;
    public static final String TOPIC = "cook";

    public static final byte MODE_COOK = 1;
    public static final byte MODE_REFRESH = 2;
    public static final byte MODE_BREAK = 3;
    public static final byte MODE_STOP = 0;

    /**
     * Expected to hold one of the MODE_ constants, and the binary form keeps only its low 8 bits.
     */
    public int process;

    public CmdProcess() {
        super();
    }

    public CmdProcess(int process) {
        this.process = process;
    }

    @Override
    public byte[] getMqttBytes() {
        // Only MODE_COOK yields "start"; every other value, including MODE_REFRESH and MODE_BREAK,
        // yields "stop". The text is encoded in the platform default charset.
        return (process == MODE_COOK ? "start" : "stop").getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) process).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        // Expects decimal text; anything non-numeric, including an empty payload, throws
        // NumberFormatException and leaves the field unchanged.
        process = Integer.valueOf(new String(data));
    }

    @Override
    public void parseBytes(byte[] data) {
        // Reads only the first byte, sign-extended; an empty array throws
        // ArrayIndexOutOfBoundsException.
        process = data[0];
    }

    @Override
    public String toString() {
        return "CmdProcess{" +
                "\nmode=" + process +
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
