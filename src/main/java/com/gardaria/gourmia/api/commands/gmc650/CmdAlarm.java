/*
 * Holds an alarm on/off flag as a byte and converts it between "true" or "false" text on the
 * "alarm" topic and a single binary byte.
 */
package com.gardaria.gourmia.api.commands.gmc650;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdAlarm implements Command {
    public static final byte CMD = 5;

    public static final String TOPIC = "alarm";

    public byte alarm;

    public CmdAlarm() {
    }

    public CmdAlarm(boolean alarm) {
        this.alarm = alarm ? (byte)1 : 0;
    }

    @Override
    public byte[] getMqttBytes() {
        // Compares with 1, so any other stored byte is published as "false".
        return String.valueOf(alarm == 1).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // With one byte the little-endian order has no effect; the array is just the alarm byte.
        ByteBuffer b = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(alarm);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Case-insensitive match on "true"; every other payload, empty or malformed, becomes 0
        // without throwing.
        alarm = Boolean.parseBoolean(new String(bytes)) ? (byte)1 : 0;
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Takes the first byte unchecked, so values other than 0 and 1 can be stored.
        alarm = b.get();
    }

    @Override
    public String toString() {
        return "CmdAlarm{" +
                "\nalarm=" + alarm +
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
