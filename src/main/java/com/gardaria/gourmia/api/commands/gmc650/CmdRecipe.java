/*
 * Holds a recipe number and converts it between decimal text on the "recipe" topic and a four-byte
 * little-endian binary int; both conversions use the single recipe field.
 */
package com.gardaria.gourmia.api.commands.gmc650;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdRecipe implements Command {
    public static final byte CMD = 4;

    public static final String TOPIC = "recipe";

    public int recipe;

    public CmdRecipe() {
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
        // Little-endian puts the lowest byte first, so recipe 258 becomes 02 01 00 00.
        ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(recipe);
        return b.array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String value = new String(bytes);
        // The text is not trimmed: an empty payload gives 0, but whitespace or non-digits make
        // Integer.parseInt throw NumberFormatException.
        if(value.isEmpty()) {
            recipe = 0;
            return;
        }

        recipe = Integer.parseInt(value);
    }

    @Override
    public void parseBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Needs at least four bytes; fewer throw BufferUnderflowException and any extra bytes are
        // ignored.
        recipe = b.getInt();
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
