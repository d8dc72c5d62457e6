/*
 * Runs a stop-and-wait command channel to one UDP peer over a Socket. Outgoing commands go into a
 * queue that a background thread sends one at a time, resending the head every 300 ms until the
 * peer acknowledges its sequence number, and reporting the link lost when the tries run out; an
 * idle line gets a keep-alive command. Incoming datagrams from the peer are parsed into ACK, CMD
 * and AUX frames: ACKs advance the outgoing sequence, CMDs are deduplicated, delivered and
 * acknowledged in order, and AUX frames pass stream chunks to the stream callback. close() stops
 * the thread and detaches from the socket.
 */
package com.gardaria.syncleolib.udp.api.connection;

import android.support.annotation.Nullable;
import android.util.Log;

import com.gardaria.syncleolib.udp.StreamCallback;
import com.gardaria.syncleolib.udp.UdpCommandCallback;
import com.gardaria.syncleolib.udp.api.connection.model.FrameHead;
import com.gardaria.syncleolib.udp.api.connection.model.FrameType;
import com.gardaria.syncleolib.udp.api.connection.model.QueueItem;
import com.gardaria.syncleolib.udp.exceptions.EmptyPayloadNotSupportedForCmd;
import com.gardaria.syncleolib.udp.exceptions.InvalidFrameType;
import com.gardaria.syncleolib.udp.exceptions.InvalidLengthForAck;
import com.gardaria.syncleolib.udp.network.Socket;
import com.gardaria.syncleolib.udp.network.SocketCallback;
import com.gardaria.syncleolib.utils.ByteUtils;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UdpConnection {
    private final static String TAG = UdpConnection.class.getSimpleName();
    /**
     * Sends allowed for one queued frame; the check runs when a sixth send would be due, so
     * onDisconnected fires about 300 ms after the fifth unanswered send.
     */
    private final static int MAX_TRIES = 5;
    /**
     * Idle time in ms after the last sent frame or received ACK before the sender thread queues a
     * keep-alive.
     */
    private final static int TIME_PING = 1000;
    private final static int TIME_RESEND = 300;
    /**
     * Sequence number stamped on the frame at the head of the queue; it moves on only when a
     * matching ACK arrives, so every resend of one frame carries the same number.
     */
    private volatile byte mSeqOut;
    /**
     * Sequence number expected on the next incoming CMD frame.
     */
    private volatile byte mSeqIn;
    private ConcurrentLinkedQueue<QueueItem> mQueue;

    private InetSocketAddress mPeer;
    private volatile boolean isRunning = false;

    @Nullable
    private Socket mSocket;
    /**
     * Time in ms of the last frame sent or ACK received; the keep-alive check measures idleness
     * from it.
     */
    private long mLastFrame;

    private ConnectionCallback mConnectionCallback;
    @Nullable
    private UdpCommandCallback mUdpCommandCallback;
    @Nullable
    private StreamCallback mStreamCallback;

    private SocketCallback mSocketCallback;
    private Thread mThread;

    /**
     * Wraps through the whole byte range: 127 becomes -128, and -1 (0xFF) becomes 0.
     */
    private static byte nextSeq(byte seq) {
        return (byte)((seq + 1) & 0xFF);
    }

    public UdpConnection(@Nullable Socket socket, InetSocketAddress peer) {
        Log.i(TAG, "UdpConnection created to " + peer.toString());
        mPeer = peer;
        mSeqIn = 0;
        mSeqOut = 0;
        mSocket = socket;
        mQueue = new ConcurrentLinkedQueue<>();
        mLastFrame = System.currentTimeMillis();

        mSocketCallback = new SocketCallback() {
            @Override
            public void onReceive(byte[] bytes, InetSocketAddress peer) {
                // Datagrams from any address other than this connection's peer are ignored.
                if (!mPeer.equals(peer)) {
                    return;
                }

                handleFrame(bytes);
            }
        };

        isRunning = true;
        if (mSocket != null) {
            mSocket.addCallback(mSocketCallback);
        }

        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Thread runned");
                while (true) {
                    // Keep-alive: queue an empty 0xFF command when the line has been idle
                    if (System.currentTimeMillis() > (mLastFrame + TIME_PING) &&
                        mQueue.size() == 0 && isRunning) {
                        send(0xFF, null);
                    }
                    try {
                        // Only the head of the queue is ever in flight; later items wait until
                        // handleAck removes it.
                        if (mQueue.size() > 0 && !Thread.currentThread().isInterrupted()) {
                            QueueItem item = mQueue.peek();
                            // A fresh item (lasttry 0) goes out at once; one already sent is
                            // resent only after TIME_RESEND ms without its ACK.
                            if (item != null &&
                                (item.lasttry == 0 || System.currentTimeMillis() >= item.lasttry + TIME_RESEND)) {
                                // When the head has used all its tries, the link is reported lost
                                // and the thread ends, leaving the queue unsent.
                                if (item.tries >= MAX_TRIES || Thread.currentThread().isInterrupted()) {
                                    Log.e(TAG, "MAX_TRIES reached");
                                    if (mConnectionCallback != null) {
                                        mConnectionCallback.onDisconnected();
                                    }
                                    return;
                                }

                                item.tries++;
                                // Both the resend timer and the keep-alive idle timer restart from
                                // this send.
                                mLastFrame = item.lasttry = System.currentTimeMillis();
                                if (mSocket != null) {
                                    // The sequence number is applied at send time, so the head
                                    // always carries the current mSeqOut.
                                    mSocket.send(mPeer, item.array(mSeqOut));
                                }
                            }
                        }
                        // Polls every 10 ms; an interrupt during the sleep, as close() causes,
                        // ends the thread without any callback.
                        Thread.sleep(10);
                    } catch (IndexOutOfBoundsException | InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        // Any other failure is printed and ends the thread without calling
                        // onDisconnected.
                        e.printStackTrace();
                        return;
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                }
            }
        });
        mThread.start();
    }

    public void close() {
        // Clearing isRunning stops keep-alives from being queued; the interrupted thread exits at
        // its next sleep or interrupt check.
        isRunning = false;
        if (mSocket != null) {
            mSocket.removeCallback(mSocketCallback);
        }

        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }

        mConnectionCallback = null;
        mUdpCommandCallback = null;
        mSocket = null;
        // Pending commands are discarded rather than sent.
        mQueue.clear();
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        mConnectionCallback = connectionCallback;
    }

    public void setCommandCallback(UdpCommandCallback commandCallback) {
        mUdpCommandCallback = commandCallback;
    }

    public void setStreamCallback(StreamCallback streamCallback) {
        mStreamCallback = streamCallback;
    }

    private void handleAck(byte seq) {
        // Only the ACK for the frame in flight counts; stale or duplicate ACKs are ignored.
        if (seq != mSeqOut) {
            return;
        }
        try {
            // Removing the acknowledged head and advancing the sequence makes the next queued item
            // go out with the new number.
            mQueue.poll();
            mSeqOut = nextSeq(mSeqOut);
            mLastFrame = System.currentTimeMillis();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void handleCmd(byte seq, byte cmd, byte[] data) {
        // Out-of-order CMD frames are not delivered. If seq is the one just accepted, the peer
        // missed its ACK, so it is acked again without redelivery; e.g. with mSeqIn 5, seq 4 is
        // re-acked while seq 7 is dropped unanswered.
        if (seq != mSeqIn) {
            if (nextSeq(seq) == mSeqIn) {
                Log.d(TAG, "CMD DUP: seq=" + (int) seq);
                sendAck(seq);
            }
            return;
        }
        // cmd -1 is the byte 0xFF; an empty 0xFF command is the peer's keep-alive and is only
        // acknowledged.
        if (cmd == -1 && data.length == 0) {
            // keep-alive: ACK only
        } else if (mUdpCommandCallback == null) {
            // With no command callback set, the frame is neither acked nor counted, so the peer
            // keeps resending it.
            return;
        } else {
            mUdpCommandCallback.onCommand(cmd, data);
        }

        // The ACK and the sequence advance come only after delivery, so each sequence number is
        // handed on once.
        sendAck(seq);
        mSeqIn = nextSeq(mSeqIn);
    }

    private void handleAux(byte seq, byte[] data) {
        // The first eight bytes hold the total stream size and this chunk's offset, four bytes
        // each, and the rest is the chunk; e.g. a 20-byte body gives a 12-byte chunk. AUX frames
        // get no ACK and no sequence check.
        int size = ByteUtils.parseFourBytesInt(new byte[] {
                data[0], data[1], data[2], data[3]
        });
        int offset = ByteUtils.parseFourBytesInt(new byte[] {
                data[4], data[5], data[6], data[7]
        });
        byte[] chunk = new byte[data.length - 8];
        System.arraycopy(data, 8, chunk, 0, chunk.length);
        Log.d(TAG, "AUX: size=" + size + ", offset=" + offset + ", payload=" + ByteUtils.bytesToHex(chunk) + ", data=" + ByteUtils.bytesToHex(data));

        if (mStreamCallback != null) {
            mStreamCallback.onData(size, offset, chunk);
        }
    }

    private void handleFrame(byte[] data) {
        // Frames that raise one of the three protocol exceptions are dropped silently; any other
        // failure, such as an AUX body shorter than eight bytes, is printed and the frame is
        // dropped too.
        try {
            FrameHead head = new FrameHead(data);
            // The head takes the first four bytes and declares the body length; a datagram of any
            // other size, e.g. length 6 arriving in 9 bytes, is dropped.
            if (head.length + 4 != data.length) return;
            switch (head.type) {
                case FRAME_ACK:
                    handleAck(head.seq);
                    break;
                case FRAME_CMD:
                    // The body's first byte is the command and the rest its payload; e.g. a
                    // 10-byte datagram gives the command at index 4 and a 5-byte payload.
                    byte cmd = data[4];
                    byte[] chunk = new byte[head.length - 1];
                    System.arraycopy(data, 5, chunk, 0, chunk.length);
                    handleCmd(head.seq, cmd, chunk);
                    break;
                case FRAME_AUX:
                    chunk = new byte[head.length];
                    System.arraycopy(data, 4, chunk, 0, chunk.length);
                    handleAux(head.seq, chunk);
                    break;
            }
        } catch (InvalidFrameType | InvalidLengthForAck | EmptyPayloadNotSupportedForCmd e) {
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    private void sendAck(int seq) {
        // ACKs bypass the queue and are sent once with no retry; a lost ACK is recovered when the
        // peer resends and handleCmd re-acks the duplicate.
        mLastFrame = System.currentTimeMillis();
        FrameHead ack = new FrameHead(FrameType.FRAME_ACK, 0);
        if (mSocket != null) {
            mSocket.send(mPeer, ack.array(seq));
        }
    }

    /**
     * Only enqueues; the sender thread transmits the item and assigns its sequence number. The
     * body is the command byte followed by data; e.g. send(0x10, 3 bytes) gives length 4 and
     * payload [0x10, d0, d1, d2], while null data sends the command alone.
     */
    public void send(int cmd, byte[] data) {
        int dlen = data != null ? data.length : 0;
        QueueItem item = new QueueItem();
        item.tries = 0;
        item.lasttry = 0;
        item.head = new FrameHead(FrameType.FRAME_CMD, dlen + 1);
        item.payload = new byte[item.head.length];
        item.payload[0] = (byte)cmd;
        if (data != null) {
            System.arraycopy(data, 0, item.payload, 1, dlen);
        }
        mQueue.add(item);
    }
}
