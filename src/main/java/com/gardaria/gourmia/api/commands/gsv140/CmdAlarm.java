/*
 * Carries an on/off alarm flag as one byte and encodes it in two forms. The MQTT form is the text
 * "true" or "false", and the binary form is that single raw byte. The topic string and type byte
 * label the message. parseBytes restores the flag from binary, while the MQTT text is only
 * produced, never read here.
 */
package com.gardaria.gourmia.api.commands.gsv140;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdAlarm implements Command {
    public static final String TOPIC = "alarm";
    public static final byte CMD = (byte) 5;

    /**
     * The boolean constructor sets this to 1 for on or 0 for off.
     */
    public byte alarm;

    public CmdAlarm() {

    }

    public CmdAlarm(boolean alarm) {
        this.alarm = alarm ? (byte) 1 : 0;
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
        // Only the exact value 1 gives "true", so any other byte, such as 2 read by parseBytes,
        // gives "false". The text is encoded with the platform default charset.
        return String.valueOf(this.alarm == 1).getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        /* void */
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(this.alarm)
                .array();
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Reads only the first byte, so extra bytes are ignored and an empty array throws
        // BufferUnderflowException.
        this.alarm = buffer.get();
    }

    @Override
    public String toString() {
        return "CmdAlarm{" +
                "\nalarm=" + alarm +
                '}';
    }
}
