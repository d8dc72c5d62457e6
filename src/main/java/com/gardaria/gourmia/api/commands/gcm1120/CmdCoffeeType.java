/*
 * Holds whether beans or ground coffee is used and maps it between the words "beans" or "ground"
 * on the "mode" topic and a one-byte binary code. Both conversions go through the single
 * coffeeType field.
 */
package com.gardaria.gourmia.api.commands.gcm1120;

import com.gardaria.syncleolib.commands.Command;

public class CmdCoffeeType implements Command {
    public static final byte CMD = 1;

    public static final String TOPIC = "mode";

    public static final byte TYPE_BEANS = 0;
    public static final byte TYPE_GROUND = 1;

    public byte coffeeType;

    public CmdCoffeeType() {
    }

    public CmdCoffeeType(int coffeeType) {
        this.coffeeType = (byte)coffeeType;
    }

    @Override
    public byte[] getMqttBytes() {
        // A code other than TYPE_BEANS or TYPE_GROUND leaves the string empty, so an empty payload
        // is sent.
        String str = "";
        if (coffeeType == TYPE_BEANS)
            str = "beans";
        else if (coffeeType == TYPE_GROUND)
            str = "ground";
        return str.getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = coffeeType;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String str = new String(bytes);

        // Matching is exact and case-sensitive; any other text keeps the previous coffeeType.
        if(str.equals("beans"))
            coffeeType = TYPE_BEANS;
        else if (str.equals("ground"))
            coffeeType = TYPE_GROUND;
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // The raw byte is stored without a range check, so codes other than 0 and 1 can be held
        // after this call.
        coffeeType = bytes[0];
    }

    @Override
    public String toString() {
        return "CmdCoffeeType{" +
                "\ncoffeeType=" + coffeeType +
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
