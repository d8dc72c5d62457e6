/*
 * A callback that reports each MQTT client status change together with a Throwable cause, across
 * four connection states.
 */
package com.gardaria.syncleolib.mqtt.api.connection;

public interface MqttClientStatusCallback {
    void onStatusChanged(MqttClientStatus mqttClientStatus, Throwable cause);

    enum MqttClientStatus {
        Connecting,
        Connected,
        ConnectionLost,
        Reconnecting
    }

}
