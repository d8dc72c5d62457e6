/*
 * Holds a cup count and converts it between a decimal text payload on the "cups" topic and a
 * one-byte binary form, with both conversions sharing the coffeeCups field.
 */
package com.gardaria.gourmia.api.commands.gcm1120;

import com.gardaria.syncleolib.commands.Command;

public class CmdCoffeeCups implements Command {
    public static final byte CMD = 4;

    public static final String TOPIC = "cups";

    public byte coffeeCups;

    public CmdCoffeeCups() {
    }

    public CmdCoffeeCups(int coffeeCups) {
        this.coffeeCups = (byte)coffeeCups;
    }

    @Override
    public byte[] getMqttBytes() {
        // The signed byte is written in decimal, so 6 cups becomes the text "6".
        return String.valueOf(coffeeCups).getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = coffeeCups;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String value = new String(bytes);
        // An empty payload means zero cups instead of a parse error.
        if(value.isEmpty()) {
            coffeeCups = 0;
            return;
        }

        // The text is not trimmed, so " 6", non-digits or anything above 127 make Byte.parseByte
        // throw NumberFormatException.
        coffeeCups = Byte.parseByte(value);
    }

    @Override
    public void parseBytes(byte[] bytes) {
        coffeeCups = bytes[0];
    }

    @Override
    public String toString() {
        return "CmdCoffeeCups{" +
                "\ncoffeeCups=" + coffeeCups +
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
