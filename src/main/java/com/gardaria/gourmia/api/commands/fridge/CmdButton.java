/*
 * Fridge button command: to the device the button is one raw byte, and over MQTT it is its signed
 * decimal text on topic "btns", a topic it shares with CmdBits and CmdSync, whose type bytes
 * differ.
 */
package com.gardaria.gourmia.api.commands.fridge;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdButton implements Command {
    final static public byte CMD = 0x01;
    public static final String TOPIC = "btns";
    public byte button;

    public CmdButton() {
    }

    public CmdButton(int button) {
        this.button = (byte) button;
    }

    /**
     * Uses the signed value, so a button of 200 passed to the constructor is sent as "-56".
     */
    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(button).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(button).array();
    }

    /**
     * Blank text gives 0; non-numeric text or a number outside -128..127 throws
     * NumberFormatException.
     */
    @Override
    public void parseMqttBytes(byte[] data) {
        String result = new String(data).trim();
        if (result.isEmpty())
            button = 0x00;
        else
            button = Byte.parseByte(result);
    }

    @Override
    public void parseBytes(byte[] data) {
        button = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).get();
    }

    @Override
    public String toString() {
        return "CmdButton{\n" +
                "button=" + button +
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
