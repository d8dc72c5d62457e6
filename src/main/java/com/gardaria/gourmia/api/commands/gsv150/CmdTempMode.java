/*
 * Encodes the temperature unit as a mode byte, 0 for Celsius and 1 for any other unit. It moves
 * that byte between the unit's symbol text on MQTT and a single raw byte in binary. The only
 * constructor requires a TempUnit, so each instance starts with a defined mode before either
 * parser overwrites it.
 */
package com.gardaria.gourmia.api.commands.gsv150;

import com.gardaria.gourmia.ui.main.devices.model.TempUnit;
import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTempMode implements Command {
    public final static String TOPIC = "temp_mode";
    public static final byte CMD = (byte) 6;

    /**
     * All four conversions share this mode byte, and getMqttBytes treats any value other than 0 as
     * Fahrenheit.
     */
    private byte temp_mode;

    public CmdTempMode(TempUnit tempUnit) {
        // A null unit throws NullPointerException here, and any unit other than Celsius falls to
        // mode 1.
        if (tempUnit.equals(TempUnit.CELSIUS))
            this.temp_mode = (byte) 0;
        else this.temp_mode = (byte) 1;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte getType() {
        return CMD;
    }

    @Override
    public byte[] getMqttBytes() {
        return (this.temp_mode == 0 ? TempUnit.CELSIUS.symbol() : TempUnit.FAHRENHEIT.symbol()).getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // The text is trimmed and compared against each unit's symbol, ignoring case. Text that
        // matches neither leaves the previous mode unchanged.
        String unit = new String(bytes).trim();
        if (unit.equalsIgnoreCase(TempUnit.CELSIUS.symbol()))
            this.temp_mode = (byte) 0;
        else if (unit.equalsIgnoreCase(TempUnit.FAHRENHEIT.symbol()))
            this.temp_mode = (byte) 1;

    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(this.temp_mode)
                .array();
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The raw byte is stored without a range check, so a value such as 2 is kept and later
        // reported as Fahrenheit over MQTT.
        this.temp_mode = buffer.get();
    }

    @Override
    public String toString() {
        return "CmdTempMode{" +
                "\ntemp_mode=" + temp_mode +
                '}';
    }
}
