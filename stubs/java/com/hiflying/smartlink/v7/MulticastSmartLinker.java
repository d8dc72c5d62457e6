/*
 * Stand-in for the HiFlying SmartLink SDK, which is not served: only the members this app calls.
 * start sends "ssid\npassword" as a UDP datagram to host:port every 100 ms until stop() or until a
 * datagram comes back to the sending socket; that reply (its text taken as the module's MAC) is
 * reported through onLinked and onCompleted. The format is this stand-in's own.
 */
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class MulticastSmartLinker {
    public static String host = "255.255.255.255";
    public static int port = 18004;

    private static MulticastSmartLinker instance;
    private volatile OnSmartLinkListener listener;
    private volatile boolean sending;

    public static synchronized MulticastSmartLinker getInstance() {
        if (instance == null) {
            instance = new MulticastSmartLinker();
        }
        return instance;
    }

    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    public void start(Context context, final String password, final String ssid) {
        sending = true;
        new Thread() {
            public void run() {
                byte[] data = (ssid + "\n" + password).getBytes();
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(100);
                    DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                    while (sending) {
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                        try {
                            socket.receive(reply);
                            sending = false;
                            // The listener may have been cleared by stop() meanwhile.
                            OnSmartLinkListener current = listener;
                            if (current != null) {
                                current.onLinked(new SmartLinkedModule(reply.getAddress().getHostAddress(),
                                        new String(reply.getData(), 0, reply.getLength())));
                                current.onCompleted();
                            }
                        } catch (SocketTimeoutException e) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void stop() {
        sending = false;
    }
}
