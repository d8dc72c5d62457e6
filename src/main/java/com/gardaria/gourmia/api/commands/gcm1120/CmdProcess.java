/*
 * Tracks whether brewing is running and translates that state between the words used on the "brew"
 * topic and a single binary byte. All four conversion methods read or write the one process field,
 * so it carries the value from parsing to encoding.
 */
package com.gardaria.gourmia.api.commands.gcm1120;

import com.gardaria.gourmia.utils.Log;
import com.gardaria.syncleolib.commands.Command;

public class CmdProcess implements Command {
    public static final byte CMD = 2;

    public static final String TOPIC = "brew";

    public static final byte MODE_STOP = 0;
    public static final byte MODE_BREW = 1;
    public static final byte MODE_BREAK = 3;

    public byte process;

    public CmdProcess() {
    }

    public CmdProcess(int process) {
        this.process = (byte)process;
    }

    @Override
    public byte[] getMqttBytes() {
        // Anything but MODE_BREW, including MODE_BREAK, is encoded as "stop".
        String mode = process == MODE_BREW ? "start" : "stop";
        return mode.getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = process;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String mode = new String(bytes);
        // The raw text is logged before matching, so unrecognised payloads still appear in the
        // log.
        Log.i("CmdProcess", mode);
        // "start" and "progress" mean brewing, "stop" and "ready" mean stopped; other text changes
        // nothing.
        switch (mode) {
            case "start":
            case "progress":
                process = MODE_BREW;
                break;
            case "stop":
            case "ready":
                process = MODE_STOP;
                break;
        }
    }

    @Override
    public void parseBytes(byte[] bytes) {
        // Reads only the first byte; an empty array throws ArrayIndexOutOfBoundsException.
        process = bytes[0];
    }

    @Override
    public String toString() {
        return "CmdProcess{" +
                "\nbrew=" + process +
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
