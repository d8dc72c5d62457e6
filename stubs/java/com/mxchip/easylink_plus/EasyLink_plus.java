/*
 * Stand-in for the MXCHIP EasyLink_plus SDK, which is not served: only the members this app calls.
 * transmitSettings sends ssid, '\n', key, '\n', userInfo as one UDP datagram to host:port every
 * 100 ms until stopTransmitting() (this stand-in's own format).
 */
package com.mxchip.easylink_plus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class EasyLink_plus {
    public static String host = "255.255.255.255";
    public static int port = 18003;

    private static EasyLink_plus instance;
    private volatile boolean sending;

    public static synchronized EasyLink_plus getInstence() {
        if (instance == null) {
            instance = new EasyLink_plus();
        }
        return instance;
    }

    public void transmitSettings(byte[] ssid, byte[] key, byte[] userInfo) {
        final byte[] data = ByteBuffer.allocate(ssid.length + key.length + userInfo.length + 2)
                .put(ssid).put((byte) '\n').put(key).put((byte) '\n').put(userInfo).array();
        sending = true;
        new Thread() {
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
                    while (sending) {
                        socket.send(packet);
                        Thread.sleep(100);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void stopTransmitting() {
        sending = false;
    }
}
