package com.gardaria.syncleolib.mqtt.model;

/**
 * Message handed to an IReceivedMessageListener.
 */
public class ReceivedMessage {
}
