package com.gardaria.syncleolib.mqtt.api.connection;

/**
 * MQTT quality of service; the ordinal is the level sent to the broker.
 */
public enum MqttQos {
    QOS0,
    QOS1,
    QOS2
}
