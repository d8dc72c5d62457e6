package com.gardaria.gourmia.api;

/**
 * EventBus event posted when a push about the synced device list has been handled.
 */
public class DeviceSyncPushReceived {
}
