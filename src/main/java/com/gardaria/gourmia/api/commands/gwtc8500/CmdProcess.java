/*
 * Stores the brew state as a byte and maps it to and from the MQTT "brew" words. It also handles a
 * one-byte binary form with type 0x02, written and read through a ByteBuffer.
 */
package com.gardaria.gourmia.api.commands.gwtc8500;

import com.gardaria.gourmia.utils.Log;
import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdProcess implements Command {
    public static final String TOPIC = "brew";
    public static final byte CMD = 0x02;
    public static final byte MODE_STOP = 0x00;
    public static final byte MODE_BREW = 0x01;

    public byte process;

    public CmdProcess() {
    }

    public CmdProcess(int process) {
        this.process = (byte) process;
    }


    @Override
    public byte[] getMqttBytes() {
        // Every value other than MODE_BREW, including MODE_STOP, is encoded as "stop".
        return (process == MODE_BREW ? "start" : "stop").getBytes();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(process).array();
    }

    @Override
    public void parseMqttBytes(byte[] payload) {
        String str = new String(payload);
        Log.i("CmdProcess", str);
        // "progress" counts as brewing and "ready" as stopped. Unknown words leave process as it
        // was, and each payload is logged first.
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
        // get() reads only the first byte and throws BufferUnderflowException when the payload is
        // empty.
        process = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).get();
    }

    @Override
    public String toString() {
        return "CmdProcess{" +
                "\nmode=" + process +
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
