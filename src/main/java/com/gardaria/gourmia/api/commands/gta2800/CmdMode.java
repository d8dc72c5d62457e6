/*
 * Wraps one cooking-mode number with two encodings, decimal text for MQTT and a single raw byte
 * for the binary path, and a parser for each. The MODE_ constants list values callers can pass to
 * the constructor; nothing here checks that mode is one of them.
 */
package com.gardaria.gourmia.api.commands.gta2800;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdMode implements Command {

    public static final byte CMD = 0x01;

    public static final byte MODE_IDLE = 0x00;

    public static final byte MODE_BAKE = 0x01;

    public static final byte MODE_SAUTE = 0x02;

    public static final byte MODE_ROAST = 0x03;

    public static final byte MODE_SOUSVIDE = 0x04;

    public static final byte MODE_YOGURT = 0x05;

    public static final byte MODE_MANUAL = 0x06;

    public static final byte MODE_SLOW_COOK = 0x07;

    public static final byte MODE_KEEP_WARM = 0x08;

    public static final byte MODE_RICE = 0x09;

    public static final byte MODE_STEW = 0x10;

    public static final byte MODE_STEAM = 0x11;

    public static final String TOPIC = "mode";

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
        // The cast keeps only the low 8 bits, so a mode of 0x11 goes out as the byte 0x11 while
        // 256 would go out as 0x00.
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put((byte) mode).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String str = new String(bytes).trim();

        // Blank or whitespace-only text yields 0, the value of MODE_IDLE; other non-numeric text
        // makes Integer.valueOf throw NumberFormatException.
        mode = str.isEmpty() ? 0 : Integer.valueOf(str);
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Reads only the first byte, sign-extended, so 0x80 and above become negative; an empty
        // array throws.
        mode = bytes[0];
    }

    @Override
    public String toString() {
        return "CmdProcess{\n" +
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
