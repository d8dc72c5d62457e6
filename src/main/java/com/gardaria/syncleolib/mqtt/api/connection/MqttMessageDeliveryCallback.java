package com.gardaria.syncleolib.mqtt.api.connection;

public interface MqttMessageDeliveryCallback {
    void statusChanged(MessageDeliveryStatus status, Object param);

    enum MessageDeliveryStatus {
        Delivered,
        Failed
    }
}
