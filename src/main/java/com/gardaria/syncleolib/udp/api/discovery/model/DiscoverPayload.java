/*
 * Decodes a raw discovery reply into fields at fixed little-endian offsets. Every read uses an
 * absolute index, so the buffer's position never moves and the reads could run in any order.
 */
package com.gardaria.syncleolib.udp.api.discovery.model;

import com.gardaria.syncleolib.udp.model.MacAddress;
import com.gardaria.syncleolib.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DiscoverPayload {
    // 16-byte magic
    public byte[] iamhere;
    public short device_type;
    public int chip_id;
    public MacAddress mac;
    public byte pairmode;

    // Little-endian layout: magic (0..15), type (16), chip id (18), MAC (22..27), pair mode (28)
    public DiscoverPayload(byte[] payload) throws Throwable {
        // The payload must be at least 29 bytes long. A shorter array fails at its first read past
        // the end with an IndexOutOfBoundsException.
        ByteBuffer bb = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);

        iamhere = new byte[16];
        System.arraycopy(payload, 0, iamhere, 0, 16);
        // Little-endian means bytes 0x34 and 0x12 at offsets 16 and 17 give 0x1234.
        device_type = bb.getShort(16);
        // This is a signed int, so a chip id with its top bit set comes out negative.
        chip_id = bb.getInt(18);
        byte[] macBytes = new byte[6];
        System.arraycopy(payload, 22, macBytes, 0, 6);
        mac = new MacAddress(macBytes);

        pairmode = bb.get(28);
    }

    public String toString(){
        return "DiscoverPayload {" + "\n"
                + "iamhere=" + ByteUtils.bytesToHex(iamhere) + "\n"
                + "device_type=" + device_type + "\n"
                + "chip_id=" + chip_id + "\n"
                + "mac=" + ByteUtils.bytesToHex(mac.array()) + "\n"
                + "pairmode=" + pairmode + "\n"
                + "}";
    }
}
