/*
 * Mutable holder that pairs an MQTT topic string with its quality-of-service level and the
 * callback for new messages on it; the constructor sets all three, and each has a plain getter and
 * setter.
 */
package com.gardaria.syncleolib.mqtt.api.connection;

public class MqttTopic {
    private String topic;
    private MqttQos qos;
    private MqttNewMessageCallback callback;

    public MqttTopic(String topic, MqttQos qos, MqttNewMessageCallback callback) {
        this.topic = topic;
        this.qos = qos;
        this.callback = callback;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public MqttQos getQos() {
        return qos;
    }

    public void setQos(MqttQos qos) {
        this.qos = qos;
    }

    public MqttNewMessageCallback getCallback() {
        return callback;
    }

    public void setCallback(MqttNewMessageCallback callback) {
        this.callback = callback;
    }
}
