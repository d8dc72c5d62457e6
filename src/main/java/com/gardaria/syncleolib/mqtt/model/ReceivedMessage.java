package com.gardaria.syncleolib.mqtt.model;

/**
 * Message handed to an IReceivedMessageListener; nothing builds or reads one yet.
 */
public class ReceivedMessage {
}
