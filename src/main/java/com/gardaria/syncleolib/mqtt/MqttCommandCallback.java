/*
 * A callback that receives a command as a property name with its raw byte value.
 */
package com.gardaria.syncleolib.mqtt;

public interface MqttCommandCallback {

    void onCommand(String property, byte[] value);
}
