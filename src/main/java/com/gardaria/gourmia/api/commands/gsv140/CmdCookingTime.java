/*
 * Wraps a cooking time as an int and serialises it for two transports: decimal text for MQTT and
 * four little-endian bytes for the binary link. parseBytes reads the binary form back, while the
 * MQTT text is only written.
 */
package com.gardaria.gourmia.api.commands.gsv140;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdCookingTime implements Command {
    public static final String TOPIC =  "time";
    public static final byte CMD =  (byte) 3;

    public int time;

    public CmdCookingTime() {}

    public CmdCookingTime(int time) {
        this.time = time;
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
        return String.valueOf(this.time).getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) { /* void */ }

    @Override
    public byte[] getBytes() {
        // For example, a time of 90 becomes the bytes 5A 00 00 00, low byte first.
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(this.time)
                .array();
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Needs at least four bytes, or getInt throws BufferUnderflowException; any bytes after
        // the fourth are ignored.
        this.time = buffer.getInt();
    }

    @Override
    public String toString() {
        return "CmdCookingTime{" +
                "\ntime=" + time +
                '}';
    }
}
