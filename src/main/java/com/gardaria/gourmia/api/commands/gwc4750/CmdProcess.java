/*
 * Stores the brew process state as a byte and maps it to and from the MQTT "brew" words and a
 * one-byte binary form tagged 0x02. Text parsing folds four known words into two states and logs
 * each payload it receives.
 */
package com.gardaria.gourmia.api.commands.gwc4750;

import com.gardaria.gourmia.utils.Log;
import com.gardaria.syncleolib.commands.Command;

public class CmdProcess implements Command {
    public static final String TOPIC = "brew";
    public static final byte CMD = 0x02;
    public static final byte MODE_STOP = 0x00;
    public static final byte MODE_BREW = 0x01;
    public static final byte MODE_BREAK = 0x03;

    public byte process;

    public CmdProcess() {
    }

    public CmdProcess(int process) {
        this.process = (byte) process;
    }


    @Override
    public byte[] getMqttBytes() {
        // Only MODE_BREW yields "start". MODE_STOP, MODE_BREAK and any other value all send
        // "stop".
        return (process == MODE_BREW ? "start" : "stop").getBytes();
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = process;
        return bytes;
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        String str = new String(payload);
        Log.i("CmdProcess", str);
        // "progress" is read as brewing and "ready" as stopped. Any other word leaves process
        // unchanged.
        switch (str) {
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
    public void parseBytes(byte[] payload) {
        // Reads only the first byte, and an empty payload throws ArrayIndexOutOfBoundsException.
        process = payload[0];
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
