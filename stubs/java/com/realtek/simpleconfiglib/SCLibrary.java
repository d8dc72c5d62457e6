/*
 * Stand-in for the Realtek SimpleConfig SDK, which is not served: only the members this app calls.
 * It needs no native library. rtk_sc_build_profile makes the text "ssid\npassword\nip\npin";
 * rtk_sc_start sends it as a UDP datagram to host:port, EachPacketSendCounts times with
 * PacketSendTimeIntervalMs between packets, then waits ProfileSendTimeIntervalMs for a reply on the
 * sending socket, and repeats until rtk_sc_stop() or ProfileSendTimeMillis have passed. A reply
 * ends the sending and posts message 0 to TreadMsgHandler. The format is this stand-in's own.
 */
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class SCLibrary {
    public static String host = "255.255.255.255";
    public static int port = 18005;

    public static int ProfileSendTimeMillis;
    public static int ProfileSendTimeIntervalMs;
    public static int PacketSendTimeIntervalMs;
    public static int EachPacketSendCounts;

    public Handler TreadMsgHandler;

    private Context context;
    private String defaultPin, pin, ssid, password;
    private int ip;
    private byte[] profile;
    private volatile boolean sending;

    /**
     * Nothing to set up without the native library.
     */
    public void rtk_sc_init() {
    }

    public void WifiInit(Context context) {
        this.context = context;
    }

    /**
     * The phone's IPv4 address as WifiInfo gives it, 0 when not connected.
     */
    public int WifiGetIpInt() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getIpAddress();
    }

    public void rtk_sc_reset() {
        pin = ssid = password = null;
        ip = 0;
        profile = null;
    }

    public void rtk_sc_set_default_pin(String pin) {
        defaultPin = pin;
    }

    /**
     * A null pin means the default pin.
     */
    public void rtk_sc_set_pin(String pin) {
        this.pin = pin;
    }

    public void rtk_sc_set_ssid(String ssid) {
        this.ssid = ssid;
    }

    public void rtk_sc_set_password(String password) {
        this.password = password;
    }

    public void rtk_sc_set_ip(int ip) {
        this.ip = ip;
    }

    public void rtk_sc_build_profile() {
        profile = (ssid + "\n" + password + "\n" + ip + "\n" + (pin != null ? pin : defaultPin)).getBytes();
    }

    public void rtk_sc_start() {
        sending = true;
        new Thread() {
            public void run() {
                long end = System.currentTimeMillis() + ProfileSendTimeMillis;
                try (DatagramSocket socket = new DatagramSocket()) {
                    DatagramPacket packet = new DatagramPacket(profile, profile.length, InetAddress.getByName(host), port);
                    DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                    while (sending && System.currentTimeMillis() < end) {
                        for (int i = 0; i < EachPacketSendCounts; i++) {
                            socket.send(packet);
                            Thread.sleep(PacketSendTimeIntervalMs);
                        }
                        // The timings are read each round, as the caller changes them while sending.
                        socket.setSoTimeout(ProfileSendTimeIntervalMs);
                        try {
                            socket.receive(reply);
                            sending = false;
                            TreadMsgHandler.sendEmptyMessage(0);
                        } catch (SocketTimeoutException e) {
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void rtk_sc_stop() {
        sending = false;
    }

    public void rtk_sc_exit() {
        sending = false;
    }
}
