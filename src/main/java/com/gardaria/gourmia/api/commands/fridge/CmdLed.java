/*
 * Fridge LED command on topic "leds": the LED value travels as one raw byte to the device and as
 * signed decimal text over MQTT, and each parse method restores it from its own form.
 */
package com.gardaria.gourmia.api.commands.fridge;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdLed implements Command {
    final static public byte CMD = 0x02;
    public static final String TOPIC = "leds";
    public byte led;

    public CmdLed() {
    }

    public CmdLed(int led) {
        this.led = (byte) led;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(led).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(led).array();
    }

    /**
     * Surrounding whitespace is trimmed and blank input yields 0; text Byte.parseByte cannot read,
     * such as "128", throws NumberFormatException.
     */
    @Override
    public void parseMqttBytes(byte[] data) {
        String result = new String(data).trim();
        if (result.isEmpty())
            led = 0x00;
        else
            led = Byte.parseByte(result);
    }

    /**
     * Reads only the first byte; empty data throws BufferUnderflowException.
     */
    @Override
    public void parseBytes(byte[] data) {
        led = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).get();
    }

    @Override
    public String toString() {
        return "CmdLed{\n" +
                "led=" + led +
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
