/*
 * Stand-in for an appliance taking a firmware update over its UDP session, written from the app's
 * side (syncleolib CmdFirmware) for tests and local runs; not vendor code. See Appliance for the
 * rest of the protocol.
 *
 * Command 0xFD, data = sub-command + little-endian arguments, each answered with 0xFD and one
 * error byte (0 = OK): 0 reset erases the upload area (all 0xFF); 1 write (u32 offset, chunk)
 * stores the chunk (error 1 beyond the area or before a reset); 2 hash (md5[16], u32 offset,
 * u32 length) compares the MD5 of that part of the area (error 2 on a mismatch); 3 done boots
 * the verified image (error 3 without one): its first two bytes are the version it carries
 * (major, minor), reported from then on in the handshake.
 */
package com.gardaria.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class FirmwareAppliance extends Appliance {
    public static final int CMD_FIRMWARE = 0xFD;
    private static final int AREA = 512 * 1024;

    /** Writes leave each chunk's first byte erased, as failing flash does. */
    public volatile boolean badFlash;
    /** Write commands taken since the last reset. */
    public final AtomicInteger writes = new AtomicInteger();
    /** The image booted by the last done. */
    public volatile byte[] image;

    private byte[] area;
    private byte[] verified;

    public FirmwareAppliance(int type, byte[] mac, byte[] token, byte[] discover, byte[] iamhere) {
        super(type, mac, token, discover, iamhere);
    }

    @Override
    protected void onCommand(InetSocketAddress peer, int cmd, byte[] data) {
        if (cmd != CMD_FIRMWARE || data.length == 0) {
            super.onCommand(peer, cmd, data);
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(data, 1, data.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        int error = 0;
        switch (data[0]) {
            case 0:
                area = new byte[AREA];
                Arrays.fill(area, (byte) 0xFF);
                verified = null;
                writes.set(0);
                break;
            case 1: {
                int offset = b.getInt();
                int length = b.remaining();
                if (area == null || offset < 0 || offset + length > AREA) {
                    error = 1;
                    break;
                }
                b.get(area, offset, length);
                if (badFlash && length > 0) area[offset] = (byte) 0xFF;
                writes.incrementAndGet();
                break;
            }
            case 2: {
                byte[] md5 = new byte[16];
                b.get(md5);
                int offset = b.getInt();
                int length = b.getInt();
                byte[] part = area == null || offset < 0 || offset + length > AREA ? null
                        : Arrays.copyOfRange(area, offset, offset + length);
                if (part != null && Arrays.equals(md5, md5(part))) {
                    verified = part;
                } else {
                    error = 2;
                }
                break;
            }
            case 3:
                if (verified == null || verified.length < 2) {
                    error = 3;
                    break;
                }
                image = verified;
                fwMajor = verified[0] & 0xFF;
                fwMinor = verified[1] & 0xFF;
                break;
            default:
                error = 4;
        }
        reply(peer, CMD_FIRMWARE, new byte[] {(byte) error});
    }

    private static byte[] md5(byte[] b) {
        try {
            return MessageDigest.getInstance("MD5").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
