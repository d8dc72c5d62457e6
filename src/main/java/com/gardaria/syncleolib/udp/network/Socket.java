/*
 * Holds one process-wide UDP socket that sends datagrams and passes every received datagram to the
 * registered SocketCallback listeners. getInstance creates it lazily. The constructor opens the
 * socket with broadcast and address reuse enabled, then starts a background thread that blocks in
 * receive. send writes on the caller's thread, while receiving happens only on that background
 * thread. The callback list is shared by both sides and guarded by locking on the list itself.
 */
package com.gardaria.syncleolib.udp.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton socket wrapper. Class for manipulate with a pure socket. This class is singleton because only 1 socket for communication need. The main goal of this class callbacks, when some data come from socket.
 */

public class Socket {

    private static final String TAG = Socket.class.getSimpleName();
    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed instance from
     * any thread.
     */
    private static volatile Socket mInstance;
    /**
     * The no-argument constructor binds an ephemeral local port, so replies to datagrams sent from
     * here arrive on this same socket.
     */
    private DatagramSocket mDatagramSocket;
    /**
     * addCallback, removeCallback and the dispatch loop all lock on this list, so iteration never
     * overlaps a modification.
     */
    private final List<SocketCallback> mSocketCallbacks;

    /**
     * Getter for the single instance of this class. Double checked singleton.
     * @return Single instance of this class.
     */
    public static Socket getInstance() {
        // The volatile field is read once without the lock, and only a null result takes the class
        // lock and checks again, so at most one Socket and one receive thread are created.
        Socket instance = mInstance;
        if (instance == null) {
            synchronized (Socket.class) {
                instance = mInstance;
                if (instance == null) {
                    mInstance = new Socket();
                }
            }
        }
        return mInstance;
    }

    /**
     * Constructor. Create UDP socket and run receive loop in separate thread. If some data come, it'll be populated to all listeners immediately.
     */
    private Socket() {
        Log.i(TAG,"Init socket...");
        mSocketCallbacks = Collections.synchronizedList(new ArrayList<SocketCallback>());
        try {
            mDatagramSocket = new DatagramSocket();
            mDatagramSocket.setReuseAddress(true);
            mDatagramSocket.setBroadcast(true);
            Log.i(TAG,"LocalPort" + mDatagramSocket.getLocalSocketAddress());
        } catch (SocketException e) {
            Log.i(TAG,"Socket not created...");
            e.printStackTrace();
        }

        Runnable receiveRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "receiveRunnable runned" );
                // One 4096-byte buffer is reused for every packet, and a longer datagram is cut to
                // the buffer length by the receive call.
                byte[] buf = new byte[4096];
                while (true) {
                    DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                    try {
                        mDatagramSocket.receive(datagramPacket);
                        // The payload is copied out because the next receive overwrites buf; each
                        // listener gets an array sized to the datagram's actual length.
                        byte[] data = new byte[datagramPacket.getLength()];
                        System.arraycopy(datagramPacket.getData(), datagramPacket.getOffset(), data, 0, data.length);
                        // Listeners run on this thread while the list lock is held, so a slow
                        // callback delays the next receive and blocks other threads calling
                        // addCallback or removeCallback.
                        synchronized (mSocketCallbacks) {
                            for (SocketCallback callback : new ArrayList<>(mSocketCallbacks)) {
                                callback.onReceive(data, new InetSocketAddress(datagramPacket.getAddress(), datagramPacket.getPort()));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any IOException ends the loop, and after that no more datagrams reach
                        // listeners.
                        break;
                    }
                }
            }
        };

        Thread receiveThread = new Thread(receiveRunnable);
        // Receiving starts in the constructor, before any callback can be registered, so datagrams
        // that arrive while the list is empty reach no one.
        receiveThread.start();
    }

    /**
     * Register receive callback when some data will come from socket.
     * @param socketCallback Callback object with onReceive implementation.
     * @see SocketCallback#onReceive(byte[], InetSocketAddress)
     */
    public void addCallback(SocketCallback socketCallback) {
        synchronized (mSocketCallbacks) {
            mSocketCallbacks.add(socketCallback);
        }
    }

    /**
     * Remove receive callback
     * @param socketCallback Callback object with onReceive implementation.
     * @see SocketCallback#onReceive(byte[], InetSocketAddress)
     */
    public void removeCallback(SocketCallback socketCallback) {
        synchronized (mSocketCallbacks) {
            mSocketCallbacks.remove(socketCallback);
        }
    }

    /**
     * Send data to UDP endpoint
     * @param destinationAddress Recipient address
     * @param data Data for sending
     */
    public void send(InetSocketAddress destinationAddress, byte[] data) {
        try {
            // Send errors are only printed, so the caller gets no sign that the datagram was not
            // sent.
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, destinationAddress);
            mDatagramSocket.send(datagramPacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
