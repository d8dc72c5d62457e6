/*
 * Moves an integer recipe number between a decimal text payload and a four-byte little-endian
 * binary payload. Both parse methods write the public recipe field, and both serializers read it.
 */
package com.gardaria.gourmia.api.commands.gsv165;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdRecipe implements Command {
    public static final byte CMD = 0x04;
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
        // The low byte goes first, so 258 becomes {0x02, 0x01, 0x00, 0x00}.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(recipe).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // The text is not trimmed. An empty payload yields 0, but " 5" or "5\n" makes
        // Integer.parseInt throw NumberFormatException.
        String str = new String(bytes);
        if (str.isEmpty()) {
            recipe = 0;
        } else {
            recipe = Integer.parseInt(str);
        }
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Needs at least four bytes or BufferUnderflowException is thrown; any bytes after the
        // fourth are ignored.
        recipe = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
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
