/*
 * Carries a time value as a 32-bit int and converts it between decimal text and four little-endian
 * bytes. Both parse methods overwrite the public time field, which both serializers read.
 */
package com.gardaria.gourmia.api.commands.gsv165;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdTime implements Command {
    public static final byte CMD = 0x03;
    public static final String TOPIC = "time";

    public int time;

    public CmdTime() {
    }

    public CmdTime(int time) {
        this.time = time;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(time).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(time).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String str = new String(bytes).trim();
        if (str.isEmpty()) {
            time = 0;
        } else {
            // The text is parsed as a long and cast down, which keeps only the low 32 bits. So
            // "4294967301" (2^32 + 5) becomes 5 instead of throwing. Text that is not a whole
            // number still throws NumberFormatException.
            time = (int) Long.parseLong(str);
        }
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Reads the first four bytes, low byte first; fewer than four throws
        // BufferUnderflowException.
        time = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public String toString() {
        return "CmdTime{" +
                "\ntime=" + time +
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
