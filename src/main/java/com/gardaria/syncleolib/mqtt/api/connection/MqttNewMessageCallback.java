package com.gardaria.syncleolib.mqtt.api.connection;

public interface MqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] payload);
}
