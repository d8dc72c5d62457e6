/*
 * Stand-in for the Espressif ESPTouch SDK, which is not served: only the members this app calls.
 * executeForResults sends "ssid\nbssid\npassword" as one UDP datagram to host:port every 100 ms
 * until interrupt() is called (this stand-in's own format, not the vendor's).
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class EsptouchTask {
    public static String host = "255.255.255.255";
    public static int port = 18001;

    private final byte[] data;
    private volatile boolean interrupted;

    public EsptouchTask(String ssid, String bssid, String password, boolean isSsidHidden, Context context) {
        data = (ssid + "\n" + bssid + "\n" + password).getBytes();
    }

    /**
     * Blocks while sending. No caller reads a result, so none is returned.
     */
    public void executeForResults(int expectTaskResultCount) {
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
            while (!interrupted) {
                socket.send(packet);
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void interrupt() {
        interrupted = true;
    }
}
