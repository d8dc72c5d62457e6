/*
 * Fridge command that packs a button and a value into one short, button in the high byte and value
 * in the low byte, and writes it little-endian. Over MQTT it sends an empty body and ignores
 * input.
 */
package com.gardaria.gourmia.api.commands.fridge;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdBits implements Command {
    final static public byte CMD = 0x03;
    public static final String TOPIC = "btns";
    public byte value;
    public byte button;
    private short data;

    public CmdBits() {

    }

    /**
     * For button 2 and value 5, data is 0x0205, which getBytes emits as {0x05, 0x02}.
     */
    public CmdBits(int button, int value) {
        this.button = (byte) button;
        this.value = (byte) value;
        data = (short) ((0xFF & this.button) << 8 | ((0xFF & this.value)));
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {

    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(data).array();
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    /**
     * Needs at least two bytes; the shift runs before the mask, so button takes the high byte and
     * value the low byte.
     */
    @Override
    public void parseBytes(byte[] data) {
        this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort();
        value = (byte) (0xFF & this.data);
        button = (byte) (0xFF & this.data >> 8);
    }

    @Override
    public String toString() {
        return "CmdBits{\n" +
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
