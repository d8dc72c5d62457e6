/*
 * Carries one reset-reason byte under the "reset" topic with type byte -111, exchanged only in the
 * plain byte form. The MQTT payload is empty, and parsing an MQTT payload does nothing. The int
 * constants name the values that the byte may hold, and getBytes and parseBytes move that single
 * byte in and out.
 */
package com.gardaria.gourmia.api.commands;

import com.gardaria.syncleolib.commands.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdResetReason implements Command {
    public static final byte CMD = -111;
    public static final String TOPIC = "reset";

    public static final int DEFAULT_RST = 0;    //	Normal boot
    public static final int WDT_RST = 1;        //	Hardware Watchdog reset
    public static final int EXCEPTION_RST = 2;  //	Exception reset
    public static final int SOFT_WDT_RST = 3;   //	Software Watchdog reset
    public static final int SOFT_RESTART = 4;   //	Software restart
    public static final int DEEP_SLEEP_AWAKE = 5;//	Wake up from deep-sleep
    public static final int EXT_SYS_RST = 6;     //	External system reset

    /**
     * -1 lies outside the codes 0 to 6 above, so it shows that no reason has been parsed or set
     * yet.
     */
    public byte reset = -1;

    public CmdResetReason() {
    }

    @Override
    public byte getType() {
        return CMD;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getBytes() {
        // Produces a one-byte array. The little-endian order has no effect on a single byte.
        return ByteBuffer
                .allocate(1)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(reset)
                .array();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {

    }

    @Override
    public void parseBytes(byte[] data) {
        // Reads only the first byte and ignores any bytes after it. An empty array makes get()
        // throw BufferUnderflowException and leaves reset unchanged.
        reset = ByteBuffer
                .wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN)
                .get();
    }

    @Override
    public String toString() {
        return "CmdResetReason{" +
                "\nreset=" + reset +
                '}';
    }


}
