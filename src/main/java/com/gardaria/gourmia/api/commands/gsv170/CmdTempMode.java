/*
 * Keeps the temperature unit as a mode byte, 0 for Celsius and 1 otherwise. That byte is exchanged
 * either as TempUnit symbol text or as one raw byte. It can only be built from a TempUnit, so
 * parsing always updates an instance that already holds a mode.
 */
package com.gardaria.gourmia.api.commands.gsv170;

import com.gardaria.gourmia.ui.main.devices.model.TempUnit;
import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTempMode implements Command {

    public static final byte CMD = 0x06;
    public static final String TOPIC = "temp_mode";

    private byte temp_mode;

    public CmdTempMode(TempUnit tempUnit) {
        // Every unit except CELSIUS, not just FAHRENHEIT, is stored as 1.
        if (tempUnit.equals(TempUnit.CELSIUS)) {
            temp_mode = 0;
        } else {
            temp_mode = 1;
        }
    }

    @Override
    public byte[] getMqttBytes() {
        // Any nonzero mode is sent as the Fahrenheit symbol, including a value such as 5 read by
        // parseBytes.
        return (temp_mode == 0 ? TempUnit.CELSIUS.symbol() : TempUnit.FAHRENHEIT.symbol()).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(temp_mode).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // The text is trimmed and matched ignoring case. Unmatched text keeps the previous
        // temp_mode rather than changing it.
        String temp = new String(bytes).trim();

        if (temp.equalsIgnoreCase(TempUnit.CELSIUS.symbol())) {
            temp_mode = 0;
        } else if (temp.equalsIgnoreCase(TempUnit.FAHRENHEIT.symbol())) {
            temp_mode = 1;
        }
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Copies the first byte without checking its range; an empty array throws
        // BufferUnderflowException.
        temp_mode = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).get();
    }

    @Override
    public String toString() {
        return "CmdTempMode{" + "\n" +
                "temp_mode=" + temp_mode +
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
