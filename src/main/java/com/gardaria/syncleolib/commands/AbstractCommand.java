/*
 * A plain MQTT command holding a topic and a raw payload. getMqttBytes returns the stored payload
 * and parseMqttBytes replaces it, while the binary side yields an empty array, ignores input and
 * reports type 0.
 */
package com.gardaria.syncleolib.commands;

public class AbstractCommand implements Command {
    private String topic;
    private byte[] message;

    public AbstractCommand(String topic, byte[] message) {
        this.topic = topic;
        this.message = message;
    }

    @Override
    public byte[] getBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getMqttBytes() {
        return message;
    }

    @Override
    public void parseBytes(byte[] data) {
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        // The incoming array itself is stored, so later changes to it show through getMqttBytes.
        message = data;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public byte getType() {
        return 0;
    }
}
