/*
 * Holds a cooking-mode code, matching the MODE_ constants 0 to 11, and converts it between a
 * decimal text payload on the "mode" topic and a single binary byte. The int field is shared by
 * both directions, so a mode parsed from text can be re-encoded as a byte.
 */
package com.gardaria.gourmia.api.commands.gmc650;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdMode implements Command {
    public static final byte CMD = 1;

    public static final String TOPIC = "mode";

    public static final byte MODE_IDLE = 0;
    public static final byte MODE_BAKE = 1;
    public static final byte MODE_SAUTE = 2;
    public static final byte MODE_ROAST = 3;
    public static final byte MODE_SOUSVIDE = 4;
    public static final byte MODE_YOGURT = 5;
    public static final byte MODE_MANUAL = 6;
    public static final byte MODE_SLOW_COOK = 7;
    public static final byte MODE_KEEP_WARM = 8;
    public static final byte MODE_RICE = 9;
    public static final byte MODE_STEW = 10;
    public static final byte MODE_STEAM = 11;

    /**
     * Kept as an int although the binary form is one byte wide.
     */
    public int mode;

    public CmdMode() {
    }

    public CmdMode(int mode) {
        this.mode = mode;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(mode).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Narrowing to a byte keeps codes up to 127 intact; 200 would be sent as the byte -56.
        ByteBuffer b = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte)mode);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Whitespace around the number is trimmed, and a blank payload falls back to 0, which is
        // MODE_IDLE.
        String value = new String(bytes).trim();
        if(value.isEmpty()) {
            mode = 0;
            return;
        }

        // Non-numeric text makes Integer.valueOf throw NumberFormatException.
        mode = Integer.valueOf(value);
    }


    @Override
    public void parseBytes(byte[] bytes) {
        // The byte is sign-extended into the int, so 0xC8 reads back as -56.
        mode = bytes[0];
    }

    @Override
    public String toString() {
        return "CmdProcess{" +
                "\nmode=" + mode +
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
