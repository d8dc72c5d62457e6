/*
 * Fridge command whose only working codec is parseBytes, which splits a four-byte big-endian word
 * into four button bytes. Both outgoing encodings are empty, and MQTT input is ignored.
 */
package com.gardaria.gourmia.api.commands.fridge;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdSync implements Command {
    final static public byte CMD = 0x04;
    public static final String TOPIC = "btns";
    private int data;
    public byte button1;
    public byte button2;
    public byte button3;
    public byte button4;

    @Override
    public void parseMqttBytes(byte[] bytes) {

    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getBytes() {
        return new byte[0];
    }

    /**
     * Needs at least four bytes. For {1, 2, 3, 4}, button1 is 1 through button4 is 4, because each
     * shift followed by a byte cast keeps one byte of the word.
     */
    @Override
    public void parseBytes(byte[] data) {
        this.data = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getInt();
        button1 = (byte) (this.data >>> 24);
        button2 = (byte) (this.data >>> 16);
        button3 = (byte) (this.data >>> 8);
        button4 = (byte) this.data;
    }

    @Override
    public String toString() {
        return "CmdSync{\n" +
                "data=" + data +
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
