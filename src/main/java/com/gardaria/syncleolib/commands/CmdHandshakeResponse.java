/*
 * Decodes the binary handshake reply of type 0 into a protocol version, the firmware major and
 * minor numbers, a mode that is compared against MODE_CONF or MODE_CONTROL, and a 16-byte token.
 */
package com.gardaria.syncleolib.commands;

import com.gardaria.syncleolib.utils.ByteUtils;

import java.util.Arrays;

public class CmdHandshakeResponse implements Command {
    public static final byte CMD = 0;

    public final static int MODE_CONF = 0;
    public final static int MODE_CONTROL = 1;

    public int protocolVersion;
    public int fwMajor;
    public int fwMinor;
    public int mode;
    public byte[] token = new byte[TOKEN_LENGTH];

    private static final int TOKEN_LENGTH = 16;

    @Override
    public byte[] getBytes() {
        return null;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseBytes(byte[] data) {
        // The layout is: bytes 0-1 protocol version, byte 2 major, byte 3 minor, byte 4 mode,
        // bytes 5-20 token. Single bytes are signed, so 0x80 reads as -128. Fewer than 5 bytes
        // throws. A token cut short is zero-padded to 16 by copyOfRange.
        protocolVersion = ByteUtils.parseTwoBytesInt(Arrays.copyOfRange(data, 0, 2));
        fwMajor = data[2];
        fwMinor = data[3];
        mode = data[4];
        token = Arrays.copyOfRange(data, 5, 5 + TOKEN_LENGTH);
    }

    @Override
    public void parseMqttBytes(byte[] data) {
    }

    @Override
    public String toString() {
        return "CmdHandshakeResponse{" +
                "protocolVersion=" + protocolVersion +
                ", fwMajor=" + fwMajor +
                ", fwMinor=" + fwMinor +
                ", mode=" + mode +
                ", token=" + Arrays.toString(token) +
                '}';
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
