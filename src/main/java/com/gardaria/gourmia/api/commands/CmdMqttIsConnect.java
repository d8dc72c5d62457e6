/*
 * Connection status under the "error/connection" topic with type byte -6. It is stored as an error
 * flag that isConnected inverts, and over MQTT it travels as the text "true" or "false".
 */
package com.gardaria.gourmia.api.commands;

import com.gardaria.syncleolib.commands.Command;

public class CmdMqttIsConnect implements Command{
    public static final byte CMD = -6;
    public static final String TOPIC = "error/connection";
    private boolean error;

    public boolean isConnected(){
        return !error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public byte getType() {
        return CMD;
    }

    public String getTopic() {
        return TOPIC;
    }

    @Override
    public byte[] getMqttBytes() {
        // Writes the error flag, not the connected state, so "true" here means a connection error.
        return String.valueOf(error).getBytes();
    }

    @Override
    public byte[] getBytes() {
        return new byte[0];
    }

    @Override
    public void parseMqttBytes(byte[] bytes) {
        String val = new String(bytes);
        // Only the exact text "true" marks an error. "false", an empty payload and "TRUE" all
        // leave the status reported as connected.
        error = val.equals("true");
    }

    @Override
    public void parseBytes(byte[] bytes) {

    }

    @Override
    public String toString() {
        return "MqttConnectionResponse{" +
                "\nisConnected=" + isConnected() +
                '}';
    }
}
