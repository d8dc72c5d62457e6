/*
 * Exposes a device's identifying values: MAC address, vendor, integer type, token and name.
 */
package com.gardaria.syncleosdk.interfaces;

//interface for connected device
public interface SyncleoDevice {
    String getMacAddress();

    String getVendor();

    int getType();

    String getToken();

    String getName();
}
