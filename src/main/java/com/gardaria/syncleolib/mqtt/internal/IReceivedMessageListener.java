/*
 * Single-method listener that is handed a ReceivedMessage through onMessageReceived.
 */
package com.gardaria.syncleolib.mqtt.internal;

import com.gardaria.syncleolib.mqtt.model.ReceivedMessage;

public interface IReceivedMessageListener {
    void onMessageReceived(ReceivedMessage message);
}
