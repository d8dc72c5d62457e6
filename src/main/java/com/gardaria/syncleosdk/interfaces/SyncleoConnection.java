/*
 * Describes a device link: firmware version, transport and connection mode as nullable strings,
 * plus an integer transport version.
 */
package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.Nullable;

//interface for device connection
public interface SyncleoConnection {
    @Nullable
    String getFirmwareVersion();

    int getTransportVersion();

    @Nullable
    String getTransport();

    @Nullable
    String getConnectionMode();
}
