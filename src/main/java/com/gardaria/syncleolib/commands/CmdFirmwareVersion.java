/*
 * Reads a firmware version published as text on the "firmware" topic, such as "1.12", into fwMajor
 * 1 and fwMinor 12. Binary encoding and parsing are empty.
 */
package com.gardaria.syncleolib.commands;

public class CmdFirmwareVersion implements Command {
    public int fwMajor;
    public int fwMinor;

    public static final String TOPIC = "firmware";

    @Override
    public byte[] getBytes() {
        return null;
    }

    @Override
    public byte[] getMqttBytes() {
        return new byte[0];
    }

    @Override
    public void parseMqttBytes(byte[] message) {
        // Decoded with the platform default charset, then trimmed so a trailing newline or space
        // does not break the number parse.
        String fwVer = new String(message).trim();
        String[] fwParts = fwVer.split("\\.");

        // Text such as "1" or "1.2.3" leaves both fields unchanged. A non-numeric part still
        // throws NumberFormatException.
        if(fwParts.length != 2) {
            return;
        }

        fwMajor = Integer.parseInt(fwParts[0]);
        fwMinor = Integer.parseInt(fwParts[1]);
    }

    @Override
    public String toString() {
        return "CmdFirmwareVersion{" +
                "fwMajor=" + fwMajor +
                ", fwMinor=" + fwMinor +
                '}';
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte getType() {
        return 0;
    }

    @Override
    public void parseBytes(byte[] data) {
    }
}
