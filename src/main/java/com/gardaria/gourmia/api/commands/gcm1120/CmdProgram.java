/*
 * Holds a light or strong brew setting and maps it between the words "light" or "strong" on the
 * "strength" topic and a one-byte binary code, with the program field shared by both conversions.
 */
package com.gardaria.gourmia.api.commands.gcm1120;

import com.gardaria.syncleolib.commands.Command;

public class CmdProgram implements Command {
    public static final byte CMD = 3;

    public static final String TOPIC = "strength";

    public static final byte PROGRAM_LIGHT = 0;
    public static final byte PROGRAM_STRONG = 1;

    public byte program;

    public CmdProgram() {
    }

    public CmdProgram(int program) {
        this.program = (byte)program;
    }

    @Override
    public byte[] getMqttBytes() {
        // Starts empty, so a code other than PROGRAM_LIGHT or PROGRAM_STRONG is sent as an empty
        // payload.
        String str = "";
        if (program == PROGRAM_LIGHT)
            str = "light";
        else if (program == PROGRAM_STRONG)
            str = "strong";
        return str.getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = program;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String str = new String(bytes);
        // Unrecognised text, including "Strong" in another case, leaves program at its previous
        // value.
        switch (str) {
            case "light":
                program = PROGRAM_LIGHT;
                break;
            case "strong":
                program = PROGRAM_STRONG;
                break;
        }
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Stored without a range check, so any byte value can reach getMqttBytes afterwards.
        program = bytes[0];
    }

    @Override
    public String toString() {
        return "CmdProgram{" +
                "\nprogram=" + program +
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
