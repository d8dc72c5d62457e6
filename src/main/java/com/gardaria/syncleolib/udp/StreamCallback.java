/*
 * Receives one stream chunk in data, with the stream's total size and this chunk's offset.
 */
package com.gardaria.syncleolib.udp;

public interface StreamCallback {
    void onData(int size, int offset, byte[] data);
}
