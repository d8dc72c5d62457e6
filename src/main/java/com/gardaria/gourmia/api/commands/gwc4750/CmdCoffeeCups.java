/*
 * Holds a cup count as one byte and converts it to and from two encodings: decimal text for the
 * MQTT "cups" topic, or a single raw byte tagged with type 0x04. Each parse method overwrites the
 * field that both encoders read.
 */
package com.gardaria.gourmia.api.commands.gwc4750;

import com.gardaria.syncleolib.commands.Command;

public class CmdCoffeeCups implements Command {
    public static final String TOPIC = "cups";
    public static final byte CMD = 0x04;

    public byte coffeeCups;

    public CmdCoffeeCups() {
    }

    public CmdCoffeeCups(int coffeeCups) {
        // The cast keeps only the low eight bits, so 300 becomes 44 and 200 becomes -56.
        this.coffeeCups = (byte) coffeeCups;
    }


    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(coffeeCups).getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = coffeeCups;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        String str = new String(payload);
        // Empty text maps to 0. Non-numeric text, or a number outside -128 to 127, makes
        // Byte.parseByte throw NumberFormatException.
        if (str.isEmpty()) coffeeCups = 0;
        else coffeeCups = Byte.parseByte(str);

    }

    @Override
    public void parseBytes(byte[] payload) {
        coffeeCups = payload[0];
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
