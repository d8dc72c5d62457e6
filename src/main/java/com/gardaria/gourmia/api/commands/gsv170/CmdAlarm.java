/*
 * Moves an alarm flag between the text "true"/"false" and one raw byte. The public alarm field is
 * shared state: both parse methods overwrite it, and both serializers read it. The topic and type
 * code are constants.
 */
package com.gardaria.gourmia.api.commands.gsv170;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdAlarm implements Command {
    public static final byte CMD = 0x05;
    public static final String TOPIC = "alarm";

    /**
     * Holds 1 for on and 0 for off when set by the constructor or parseMqttBytes; parseBytes keeps
     * any raw byte as it is.
     */
    public byte alarm;

    public CmdAlarm() {
    }

    public CmdAlarm(boolean alarm) {
        this.alarm = (byte) (alarm ? 1 : 0);
    }

    @Override
    public byte[] getMqttBytes() {
        // String.valueOf of the comparison gives "true" only for 1, so a stored 2 is sent as
        // "false".
        return String.valueOf(alarm == 1).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(alarm).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Only "true" in any letter case counts as on. Nothing is trimmed, so " true" or "true\n"
        // reads as off.
        alarm = (byte) (Boolean.parseBoolean(new String(bytes)) ? 1 : 0);
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Takes just the first byte; an empty array throws BufferUnderflowException.
        alarm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).get();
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
