/*
 * Sends a recipe number under the "recipe" topic with type byte 4, either as decimal MQTT text or
 * as a four-byte little-endian int. parseBytes restores the number from the binary form, while the
 * MQTT form is only written.
 */
package com.gardaria.gourmia.api.commands.gsv140;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdRecipe implements Command {
    public static final String TOPIC = "recipe";
    public static final byte CMD = (byte) 4;

    public int recipe;

    public CmdRecipe() {

    }

    public CmdRecipe(int recipeId) {
        this.recipe = recipeId;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte getType() {
        return CMD;
    }

    @Override
    public byte[] getMqttBytes() {
        // Negative numbers keep their minus sign, so -3 is sent as the text "-3".
        return String.valueOf(this.recipe).getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        /* void */
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(this.recipe)
                .array();
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Reads the first four bytes; fewer than four throws BufferUnderflowException.
        this.recipe = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public String toString() {
        return "CmdRecipe{" +
                "\nrecipeId=" + recipe +
                '}';
    }
}
