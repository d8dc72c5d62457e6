/*
 * Carries an on/off flag as one byte, 1 for on and 0 for off, on the "on" topic; the raw form goes
 * through getBytes and parseBytes, and incoming text goes through parseMqttBytes.
 */
package com.gardaria.gourmia.api.commands.aroma;

import com.gardaria.syncleolib.commands.Command;

public class CmdOn implements Command {
    public static final String TOPIC = "on";

    public static final byte CMD = 0x02;

    public byte on;

    public CmdOn() {
    }

    public CmdOn(boolean on) {
        this.on = (byte) (on ? 0x01 : 0x00);
    }

    @Override
    public byte[] getMqttBytes() {
        return "".getBytes();
    }

    @Override
    public byte[] getBytes() {
        return new byte[] {on};
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        // The payload is read as decimal text, so "1" gives 1, while "true" or a number outside
        // -128 to 127 throws NumberFormatException.
        on = Byte.valueOf(new String(payload));
    }

    @Override
    public void parseBytes(byte[] data) {
        on = data[0];
    }

    @Override
    public String toString() {
        return "CmdOn{\n" +
                "on=" + on +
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
