/*
 * Packs a recipe number and a step number into one int, with the recipe in the upper bits and the
 * step in the low four. It sends that int as decimal text over MQTT or as four little-endian
 * bytes, and both parsers split it back the same way.
 */
package com.gardaria.gourmia.api.commands.gta2800;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdRecipe implements Command {

    public static final byte CMD = 0x04;

    public static final String TOPIC = "recipe";

    public int recipeId;
    public int stepId;

    public CmdRecipe() {
    }

    public CmdRecipe(int recipeId, int stepId) {
        this.recipeId = recipeId;
        this.stepId = stepId;
    }

    @Override
    public byte[] getMqttBytes() {
        // Example: recipeId 3 and stepId 2 give (3 << 4) | 2 = 50, sent as the text "50" or the
        // bytes 32 00 00 00; stepId keeps only its low 4 bits, so 18 is sent as 2.
        int recipeStep = (recipeId << 4 & ~0x0000000F) | (stepId & 0x0000000F);
        return String.valueOf(recipeStep).getBytes();
    }

    @Override
    public byte[] getBytes() {
        int recipeStep = (recipeId << 4 & ~0x0000000F) | (stepId & 0x0000000F);
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(recipeStep).array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {

        String str = new String(bytes);

        int recipeStep = str.isEmpty() ? 0 : Integer.parseInt(str);

        // The shift is arithmetic, so a negative packed value gives a negative recipeId; text that
        // is not a plain integer throws NumberFormatException.
        recipeId = (recipeStep & ~0x0000000F) >> 4;
        stepId = recipeStep & 0x0000000F;
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Needs at least four bytes or getInt throws BufferUnderflowException; any extra bytes are
        // ignored.
        int recipeStep = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        recipeId = (recipeStep & ~0x0000000F) >> 4;
        stepId = recipeStep & 0x0000000F;
    }

    @Override
    public String toString() {
        return "CmdRecipe{\n" +
                "recipeId=" + recipeId +
                "\nstepId=" + stepId +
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
