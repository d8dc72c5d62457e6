/*
 * Holds one outgoing frame together with its retry bookkeeping: the header, the payload, the try
 * count and the last send time. array(int) joins the 4-byte header, built with the given sequence
 * number, and the payload into one buffer ready to send.
 */
package com.gardaria.syncleolib.udp.api.connection.model;

import com.gardaria.syncleolib.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class QueueItem {
    /**
     * When packet was send for the last time
     */
    public long lasttry;
    /**
     * Number of tries
     */
    public int tries;
    /**
     * Frame head representation
     */
    public FrameHead head;
    /**
     * Data payload
     */
    public byte[] payload;

    /**
     * head and payload must both be non-null; an empty payload gives just the 4 header bytes.
     */
    public byte[] array(int seq) {
        byte[] head_array = head.array(seq);
        // The buffer is sized exactly: a 3-byte payload gives 4 + 3 = 7 bytes, with the header
        // first.
        return ByteBuffer.allocate(head_array.length + payload.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(head_array)
                .put(payload)
                .array();
    }

    @Override
    public String toString() {
        return "QueueItem {\n" +
                "lasttry=" + lasttry + "\n" +
                "tries=" + tries + "\n" +
                "head=" + head.toString() + "\n" +
                "payload=" + ByteUtils.bytesToHex(payload) + "\n" +
                '}';
    }
}
