/*
 * Single notification that the connection was lost; it carries no reason.
 */
package com.gardaria.syncleolib.udp.api.connection;

public interface ConnectionCallback {
    void onDisconnected();
}
