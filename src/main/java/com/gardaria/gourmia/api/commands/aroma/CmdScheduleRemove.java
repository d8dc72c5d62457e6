/*
 * Names one stored schedule slot to delete by its index. The index travels as two bytes in the raw
 * form and as the topic suffix, while the MQTT payload itself is empty.
 */
package com.gardaria.gourmia.api.commands.aroma;

import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.utils.ByteUtils;

public class CmdScheduleRemove implements Command {
    public static final String TOPIC = "sched";
    public static final byte CMD = 0x42;

    public int index;

    public CmdScheduleRemove(int index) {
        this.index = index;
    }

    public CmdScheduleRemove() {
    }

    @Override
    public void parseBytes(byte[] data) {
        byte[] indexBytes = new byte[2];
        System.arraycopy(data, 0, indexBytes, 0, 2);
        // The short cast keeps the low 16 bits and sign-extends, so a parsed 65535 is stored as
        // -1; input shorter than two bytes throws ArrayIndexOutOfBoundsException.
        index = (short) ByteUtils.parseTwoBytesInt(indexBytes);
    }

    @Override
    public String getTopic() {
        // Index 3 yields the topic "sched/3".
        return TOPIC + "/" + String.valueOf(index);
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[2];
        System.arraycopy(ByteUtils.intTo2Byte(index), 0, data, 0, 2);
        return data;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseMqttBytes(byte[] payload) {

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
