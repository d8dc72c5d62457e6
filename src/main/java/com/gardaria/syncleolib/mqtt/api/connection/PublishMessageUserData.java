/*
 * Package-private holder that bundles a delivery callback with an arbitrary user object; only code
 * in this package can create it or read either value.
 */
package com.gardaria.syncleolib.mqtt.api.connection;

public class PublishMessageUserData {
    private MqttMessageDeliveryCallback userCallback;
    private Object userData;

    PublishMessageUserData(MqttMessageDeliveryCallback userCallback, Object userData) {
        this.userCallback = userCallback;
        this.userData = userData;
    }

    MqttMessageDeliveryCallback getUserCallback() {
        return userCallback;
    }

    Object getUserData() {
        return userData;
    }
}
