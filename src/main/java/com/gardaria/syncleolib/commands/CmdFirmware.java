package com.gardaria.syncleolib.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Firmware upload over a UDP session, command 0xFD. The data is one sub-command byte and its
 * arguments, little-endian: 0 reset (erase the upload area), 1 write (u32 offset, chunk),
 * 2 hash (md5[16], u32 offset, u32 length of the written image), 3 done (reboot into it).
 * The appliance answers every one with the same command whose first data byte is an error code,
 * 0 for success.
 */
public class CmdFirmware implements Command {
    public static final byte CMD = -0x03;

    private static final byte RESET = 0;
    private static final byte WRITE = 1;
    private static final byte HASH = 2;
    private static final byte DONE = 3;

    public int error;
    private byte[] data;

    public CmdFirmware() {
    }

    private CmdFirmware(byte[] data) {
        this.data = data;
    }

    public static Command reset() {
        return new CmdFirmware(new byte[] {RESET});
    }

    public static Command write(int offset, byte[] chunk) {
        return new CmdFirmware(ByteBuffer.allocate(5 + chunk.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(WRITE).putInt(offset).put(chunk).array());
    }

    public static Command hash(byte[] md5, int offset, int length) {
        return new CmdFirmware(ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN)
                .put(HASH).put(md5).putInt(offset).putInt(length).array());
    }

    public static Command done() {
        return new CmdFirmware(new byte[] {DONE});
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseBytes(byte[] data) {
        error = data[0];
    }

    @Override
    public void parseMqttBytes(byte[] data) {
    }

    @Override
    public String getTopic() {
        return "";
    }

    @Override
    public byte getType() {
        return CMD;
    }
}
