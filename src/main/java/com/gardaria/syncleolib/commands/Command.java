/*
 * The contract every command implements: binary encoding and parsing identified by a type byte,
 * plus MQTT encoding and parsing identified by a topic.
 */
package com.gardaria.syncleolib.commands;

public interface Command {
    byte[] getBytes();
    byte[] getMqttBytes();
    void parseBytes(byte[] data);
    void parseMqttBytes(byte[] data);
    String getTopic();
    byte getType();
}
