/*
 * Carries the coffee type as a byte and translates it between the MQTT "mode" words "beans" and
 * "ground" and a one-byte binary form tagged 0x01. Both parse methods overwrite the field that
 * both get methods read.
 */
package com.gardaria.gourmia.api.commands.gwc4750;

import com.gardaria.syncleolib.commands.Command;

public class CmdCoffeeType implements Command {
    public static final String TOPIC = "mode";
    public static final byte CMD = 0x01;
    public static final byte TYPE_BEANS = 0x00;
    public static final byte TYPE_GROUND = 0x01;

    public byte coffeeType;

    public CmdCoffeeType() {
    }

    public CmdCoffeeType(int coffeeType) {
        this.coffeeType = (byte) coffeeType;
    }


    @Override
    public byte[] getMqttBytes() {
        // Any value other than the two type constants matches no branch and keeps the empty
        // string, so a zero-length MQTT payload is sent.
        String mode = "";
        if (coffeeType == TYPE_BEANS) mode = "beans";
        else if (coffeeType == TYPE_GROUND) mode = "ground";

        return mode.getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = coffeeType;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        String mode = new String(payload);

        // An unrecognized word leaves coffeeType as it was rather than resetting it.
        if (mode.equals("beans")) coffeeType = TYPE_BEANS;
        else if (mode.equals("ground")) coffeeType = TYPE_GROUND;
    }

    @Override
    public void parseBytes(byte[] payload) {
        coffeeType = payload[0];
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
