/*
 * Command that deletes a schedule slot by index. On the device link the payload is the index as
 * two little-endian bytes, while over MQTT the index travels only in the topic and the body is
 * empty.
 */
package com.gardaria.gourmia.api.commands.coffee_common;

import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdScheduleRemove implements Command {
    final static public byte CMD = 0x41;
    public static final String TOPIC = "sched";
    public short index;

    public CmdScheduleRemove(int index) {
        this.index = (short) index;
    }

    public CmdScheduleRemove() {
    }

    /**
     * Reads the index from the first two bytes through ByteUtils.parseTwoBytesInt; data shorter
     * than two bytes throws.
     */
    @Override
    public void parseBytes(byte[] data) {
        byte[] tmp = new byte[2];
        System.arraycopy(data, 0, tmp, 0, 2);
        index = (short) ByteUtils.parseTwoBytesInt(tmp);
    }

    @Override
    public void parseMqttBytes(byte[] data) {

    }

    /**
     * For index 3 the topic is "sched/3", and getBytes yields {0x03, 0x00}.
     */
    @Override
    public String getTopic() {
        return TOPIC + "/" + String.valueOf(index);
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(index).array();
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "CmdScheduleRemove{" +
                "index=" + index +
                '}';
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
