/*
 * Marker interface that declares no methods, so implementing it only tags a type.
 */
package com.gardaria.syncleolib.udp.model;

public interface DeviceCommand {
}
