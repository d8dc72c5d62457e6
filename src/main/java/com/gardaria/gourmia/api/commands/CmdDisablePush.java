/*
 * Command carrying a target id and a device token under the "deregister" topic, with type byte -1.
 * The MQTT payload is the bytes of the target id and the plain payload is the bytes of the token.
 * Before encoding, a null field is replaced by an empty string. Incoming payloads of either kind
 * are ignored.
 */
package com.gardaria.gourmia.api.commands;

import com.gardaria.syncleolib.commands.Command;

public class CmdDisablePush implements Command{
    public static final String TOPIC = "deregister";
    public String targetId;
    public String deviceToken;

    public CmdDisablePush() {
    }

    public CmdDisablePush(String targetId, String deviceToken) {
        this.targetId = targetId;
        this.deviceToken = deviceToken;
    }

    @Override
    public byte getType() {
        return -1;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte[] getMqttBytes() {
        // Writes the empty string back into the field, so targetId is no longer null after this
        // call.
        if (targetId == null) targetId = "";
        return targetId.getBytes();
    }

    @Override
    public byte[] getBytes() {
        if (deviceToken == null) deviceToken = "";
        return deviceToken.getBytes();
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {

    }

    @Override
    public void parseBytes(byte[] bytes) {

    }

    @Override
    public String toString() {
        return "OnResponse{" +
                "\ntargetId=" + targetId +
                "\ndeviceToken=" + deviceToken +
                '}';
    }
}
