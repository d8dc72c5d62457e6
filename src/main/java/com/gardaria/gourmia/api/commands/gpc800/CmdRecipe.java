/*
 * Holds a recipe number under CMD 4 and topic "recipe", exchanged as decimal text or as a
 * four-byte little-endian int. Each form can be both written and parsed.
 */
package com.gardaria.gourmia.api.commands.gpc800;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdRecipe implements Command {

    public static final byte CMD = 4;
    public static final String TOPIC = "recipe";

    public int recipe;

    public CmdRecipe() {
        super();
    }

    public CmdRecipe(int recipe) {
        this.recipe = recipe;
    }

    @Override
    public byte[] getMqttBytes() {
        return String.valueOf(recipe).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Little-endian, so 12 becomes 0C 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(recipe).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        String mqttStr = new String(data);

        // An empty payload means recipe 0.
        if (mqttStr.isEmpty()) {
            recipe = 0;
        } else {
            // The text is not trimmed, so surrounding whitespace or a trailing newline makes
            // parseInt throw NumberFormatException, as does a value beyond the int range.
            recipe = Integer.parseInt(mqttStr);
        }
    }

    @Override
    public void parseBytes(byte[] data) {
        // Reads the first four bytes little-endian, the same layout getBytes writes; shorter input
        // throws BufferUnderflowException.
        recipe = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public String toString() {
        return "CmdRecipe{" +
                "\nrecipeId=" + recipe +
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
