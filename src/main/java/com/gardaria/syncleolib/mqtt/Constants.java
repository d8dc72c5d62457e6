/*
 * Holds a shared string constant, the property key connectionStatus.
 */
package com.gardaria.syncleolib.mqtt;

public class Constants {

    public static final String ConnectionStatusProperty = "connectionStatus";
}
