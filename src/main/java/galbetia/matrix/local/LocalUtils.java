/*
 * Byte helpers for the LAN discovery payloads and the broadcast packet of the search.
 */
package galbetia.matrix.local;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

class LocalUtils {

    /**
     * Reads the next n bytes.
     * @throws java.nio.BufferUnderflowException if fewer than n bytes remain
     */
    static byte[] iterateBytes(ByteBuffer buffer, int n) {
        byte[] bytes = new byte[n];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Big-endian unsigned value of up to 8 bytes.
     */
    static long parseLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * A packet carrying data to MatrixLocal.broadcastAddress at the given port.
     */
    static DatagramPacket formatBroadcast(byte[] data, int port) throws IOException {
        return new DatagramPacket(data, data.length, InetAddress.getByName(MatrixLocal.broadcastAddress), port);
    }
}
