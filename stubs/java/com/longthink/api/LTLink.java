/*
 * Stand-in for the LongThink LTLink SDK, which is not served: only the members this app calls.
 * startLink sends "ssid\npassword\nuserData" as a UDP datagram to host:port every 100 ms until
 * stopLink() (this stand-in's own format; the app passes null for ssid and userData).
 */
package com.longthink.api;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class LTLink {
    public static String host = "255.255.255.255";
    public static int port = 18007;

    private static LTLink instance;
    private volatile boolean sending;

    public static synchronized LTLink getInstance() {
        if (instance == null) {
            instance = new LTLink();
        }
        return instance;
    }

    /**
     * The stand-in has no separate guidance phase; startLink does all the sending.
     */
    public void startGuidance(Context context) {
    }

    public void startLink(String ssid, String password, String userData, Context context) {
        final byte[] data = (ssid + "\n" + password + "\n" + userData).getBytes();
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

    public void stopLink() {
        sending = false;
    }
}
