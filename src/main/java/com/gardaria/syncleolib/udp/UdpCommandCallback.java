/*
 * Receives a command code and its payload; UdpConnection passes its command byte sign-extended, so
 * 0xFF arrives as -1.
 */
package com.gardaria.syncleolib.udp;

public interface UdpCommandCallback {
    void onCommand(int command, byte[] data);
}
