/*
 * Holds an alarm flag as a byte under CMD 5 and topic "alarm", exchanged as the text "true" or
 * "false" or as one raw byte.
 */
package com.gardaria.gourmia.api.commands.gpc800;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdAlarm implements Command {

    public static final byte CMD = 5;
    public static final String TOPIC = "alarm";

    public byte alarm;

    public CmdAlarm() {
        super();
    }

    public CmdAlarm(boolean alarm) {
        this.alarm = alarm ? (byte) 1 : (byte) 0;
    }

    @Override
    public byte[] getMqttBytes() {
        // Only a stored 1 gives "true"; any other byte value, such as 2 set through the public
        // field, gives "false".
        return String.valueOf(alarm == 1).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(alarm).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        // Boolean.parseBoolean accepts "true" in any letter case; anything else, including an
        // empty payload or "1", stores 0.
        alarm = Boolean.parseBoolean(new String(data)) ? (byte) 1 : (byte) 0;
    }

    @Override
    public void parseBytes(byte[] data) {
        // Keeps the first byte exactly as received, so a raw 2 stays 2 and is later reported as
        // "false"; an empty array throws BufferUnderflowException.
        alarm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).get();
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
