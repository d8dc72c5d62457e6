/*
 * Carries a raw target id under the "notify_target" topic with type byte -112. The plain payload
 * is the array itself. The MQTT payload is the hex text of the array, and ByteUtils converts it in
 * both directions. The no-argument constructor fills in a default of 16 bytes, each 0xff, so
 * encoding works before any id is set.
 */
package com.gardaria.gourmia.api.commands;

import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.utils.ByteUtils;

public class CmdTargetId implements Command {
    public static final byte CMD = -112;
    public static final String TOPIC = "notify_target";
    public byte[] targetId;

    public CmdTargetId() {
        targetId = new byte[]{
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
                (byte) 0xff,
        };
    }

    public CmdTargetId(byte[] targetId) {
        // Keeps the caller's array by reference, with no length check.
        this.targetId = targetId;
    }

    @Override
    public byte getType() {
        return CMD;
    }

    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte[] getMqttBytes() {
        return ByteUtils.bytesToHex(targetId).getBytes();
    }

    @Override
    public byte[] getBytes() {
        // Returns the stored array itself rather than a copy, so a caller that changes it also
        // changes this command.
        return targetId;
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        // Replaces the whole array with the decoded one, so its length follows the incoming hex
        // text rather than the 16-byte default.
        targetId = ByteUtils.hexToBytes(new String(bytes));
    }

    @Override
    public void parseBytes(byte[] targetId) {
        // Keeps the incoming array by reference, so later changes to that array show up in this
        // command.
        this.targetId = targetId;
    }

    @Override
    public String toString() {
        return "CmdTargetId{" +
                "\ntargetId=" + ByteUtils.bytesToHex(targetId) +
                '}';
    }
}
