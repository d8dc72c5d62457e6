/*
 * Stand-in for the MXCHIP EasyLink SDK, which is not served: only the members this app calls.
 * startFTC sends "ssid\nkey" as a UDP datagram to host:port every 100 ms until stopEasyLink() or
 * until a datagram comes back to the sending socket; that reply is passed to
 * FTCListener.onFTCfinished(sender ip, reply text). The format is this stand-in's own.
 */
package com.mxchip.easylink;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class EasyLinkAPI {
    public static String host = "255.255.255.255";
    public static int port = 18002;

    private volatile boolean sending;

    public EasyLinkAPI(Context context) {
    }

    public void startFTC(final String ssid, final String key, final FTCListener listener) {
        sending = true;
        new Thread() {
            public void run() {
                byte[] data = (ssid + "\n" + key).getBytes();
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(100);
                    DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                    while (sending) {
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                        try {
                            socket.receive(reply);
                            sending = false;
                            listener.onFTCfinished(reply.getAddress().getHostAddress(),
                                    new String(reply.getData(), 0, reply.getLength()));
                        } catch (SocketTimeoutException e) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void stopEasyLink() {
        sending = false;
    }
}
