/*
 * Carries an air purifier mode byte. getBytes sends it raw as a single byte, getMqttBytes sends it
 * as the word low, medium or high, and parseBytes reads it back from the first raw byte.
 */
package com.gardaria.gourmia.api.commands.air_purifier;

import com.gardaria.syncleolib.commands.Command;

public class CmdMode implements Command {
    public static final String TOPIC = "mode";

    public static final byte CMD = 0x01;

    public static final byte PROGRAM_LOW = 0x00;
    public static final byte PROGRAM_MEDIUM = 0x01;
    public static final byte PROGRAM_HIGH = 0x02;

    public byte mode;

    public CmdMode() {
    }

    /**
     * The int is narrowed to a byte, so only its low eight bits survive; 258 becomes 2, which is
     * PROGRAM_HIGH.
     */
    public CmdMode(int mode) {
        this.mode = (byte) mode;
    }

    @Override
    public byte[] getMqttBytes() {
        // A mode other than the three program constants falls through with the empty string and
        // yields a zero-length payload.
        String data = "";
        if (mode == PROGRAM_LOW) {
            data = "low";
        } else if (mode == PROGRAM_MEDIUM) {
            data = "medium";
        } else if (mode == PROGRAM_HIGH) {
            data = "high";
        }

        return data.getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] payload) {

    }

    @Override
    public byte[] getBytes() {
        return new byte[] {mode};
    }

    @Override
    public void parseBytes(byte[] data) {
        this.mode = data[0];
    }

    @Override
    public String toString() {
        return "CmdMode{\n" +
                "mode=" + mode +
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
