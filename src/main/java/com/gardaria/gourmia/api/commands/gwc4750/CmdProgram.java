/*
 * Holds the brew strength as a byte, encoded as "light", "medium" or "strong" on the MQTT
 * "strength" topic and as one raw byte tagged 0x03. The text and binary parsers overwrite the
 * field that both encoders read.
 */
package com.gardaria.gourmia.api.commands.gwc4750;

import com.gardaria.syncleolib.commands.Command;

public class CmdProgram implements Command {
    public static final String TOPIC = "strength";
    public static final byte CMD = 0x03;
    public static final byte PROGRAM_LIGHT = 0x00;
    public static final byte PROGRAM_MEDIUM = 0x01;
    public static final byte PROGRAM_STRONG = 0x02;

    public byte program;

    public CmdProgram() {
    }

    public CmdProgram(int program) {
        this.program = (byte) program;
    }

    @Override
    public byte[] getMqttBytes() {
        String str = "";
        // Values outside 0 to 2 match no branch and leave str empty, so a zero-length payload goes
        // out.
        if (program == PROGRAM_LIGHT) str = "light";
        else if (program == PROGRAM_MEDIUM) str = "medium";
        else if (program == PROGRAM_STRONG) str = "strong";
        return str.getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = program;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        String str = new String(payload);
        // A word other than the three listed keeps the previous program value.
        switch (str) {
            case "light":
                program = PROGRAM_LIGHT;
                break;

            case "medium":
                program = PROGRAM_MEDIUM;
                break;

            case "strong":
                program = PROGRAM_STRONG;
                break;
        }
    }

    @Override
    public void parseBytes(byte[] payload) {
        // The raw byte is stored as received, so it may hold a value other than the three program
        // constants.
        program = payload[0];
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
