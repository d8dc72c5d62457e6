/*
 * Encodes a time-sync command, type -0x80, as a 6-byte little-endian payload of a 4-byte timestamp
 * and a 2-byte offset. Parsing is empty and the topic is "".
 */
package com.gardaria.syncleolib.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTimesync implements Command {
    public int timestamp;
    public short offset;

    public static final byte CMD = -0x80;
    public static final String TOPIC = "";

    public CmdTimesync() {
        timestamp = 0;
        offset = 0;
    }

    public CmdTimesync(int timestamp, int offset) {
        this.timestamp = timestamp;
        // The offset is narrowed to 16 bits, so values outside -32768..32767 wrap; 40000 becomes
        // -25536.
        this.offset = (short)offset;
    }

    @Override
    public byte[] getBytes() {
        // For timestamp 1 and offset 60, the bytes are 01 00 00 00 3C 00.
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(timestamp).putShort(offset).array();
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseBytes(byte[] data) {

    }

    @Override
    public void parseMqttBytes(byte[] data) {

    }

    @Override
    public String toString() {
        return "Timesync{\n" +
                "timestamp=" + timestamp + "\n" +
                "offset=" + offset +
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
