/*
 * Stand-in for the AI6060H provisioning SDK, which is not served: only the members this app calls.
 * The thread sends "ssid\npassword\nphoneIp" as a UDP datagram to host:port every 100 ms until
 * setExitProcess(true) (this stand-in's own format).
 */
package com.AI6060H;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SendUdpThread extends Thread {
    public static String host = "255.255.255.255";
    public static int port = 18008;

    private final byte[] data;
    private volatile boolean exitProcess;

    public SendUdpThread(String ssid, String password, int phoneIp) {
        data = (ssid + "\n" + password + "\n" + phoneIp).getBytes();
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
            while (!exitProcess) {
                socket.send(packet);
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setExitProcess(boolean exitProcess) {
        this.exitProcess = exitProcess;
    }
}
