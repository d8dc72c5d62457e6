/*
 * Holds a recipe number under CMD 4 and topic "recipe", sent either as decimal text or as four raw
 * bytes.
 */
package com.gardaria.gourmia.api.commands.gmc700;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;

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
        // Decimal text in the platform default charset, so 12 becomes "12".
        return String.valueOf(recipe).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // No byte order is set, so ByteBuffer's default big-endian order applies and 12 becomes 00
        // 00 00 0C.
        return ByteBuffer.allocate(4).putInt(recipe).array();
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        // no op
    }

    @Override
    public void parseBytes(byte[] data) {
        recipe = data[1];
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
