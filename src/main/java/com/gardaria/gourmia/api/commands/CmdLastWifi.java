/*
 * Command for the "last_wifi" topic whose only payload is a wifi string, carried only over MQTT.
 * getMqttBytes and parseMqttBytes encode and decode it with the platform default charset, while
 * the plain byte form is null and is ignored on parse.
 */
package com.gardaria.gourmia.api.commands;

import com.gardaria.syncleolib.commands.Command;

public class CmdLastWifi implements Command {
    public static final String TOPIC = "last_wifi";
    public String wifi;

    public CmdLastWifi() {
    }

    public CmdLastWifi(String wifi) {
        this.wifi = wifi;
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
    public byte[] getBytes() {
        return null;
    }

    @Override
    public byte[] getMqttBytes() {
        // wifi must be set first, because nothing here replaces a null value.
        return wifi.getBytes();
    }

    @Override
    public void parseBytes(byte[] data) {
    }

    @Override
    public void parseMqttBytes(byte[] data) {
        wifi = new String(data);
    }

    @Override
    public String toString() {
        return "CmdLastWifi{" +
                "\nwifi=" + wifi +
                '}';
    }
}
