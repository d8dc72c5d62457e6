/*
 * Stand-in for the Broadlink easy-config SDK, which is not served: only the members this app calls.
 * start sends "ssid\npassword" as a UDP datagram to host:port every 100 ms until stop() or until
 * timeoutMs have passed (this stand-in's own format).
 */
package cn.com.broadlink.bleasyconfig;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class BLEasyConfig {
    public static String host = "255.255.255.255";
    public static int port = 18006;

    private volatile boolean sending;

    public void start(final String ssid, final String password, final int timeoutMs, Context context) {
        sending = true;
        new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + timeoutMs;
                byte[] data = (ssid + "\n" + password).getBytes();
                try (DatagramSocket socket = new DatagramSocket()) {
                    DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
                    while (sending && System.currentTimeMillis() < end) {
                        socket.send(packet);
                        Thread.sleep(100);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void stop() {
        sending = false;
    }
}
