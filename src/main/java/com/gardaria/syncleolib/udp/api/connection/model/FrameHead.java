/*
 * Encodes and decodes the 4-byte header of a UDP frame: a sequence byte, a type byte and a
 * little-endian 16-bit payload length. The byte-array constructor parses received data and checks
 * the length against the type. array(int) builds the header for sending, using a sequence number
 * the caller passes in. The type byte is written as the FrameType ordinal and read back by
 * matching 0, 1 and 2, so both directions depend on the enum's declaration order.
 */
package com.gardaria.syncleolib.udp.api.connection.model;

import com.gardaria.syncleolib.udp.exceptions.EmptyPayloadNotSupportedForCmd;
import com.gardaria.syncleolib.udp.exceptions.InvalidFrameType;
import com.gardaria.syncleolib.udp.exceptions.InvalidLengthForAck;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameHead {
    public byte seq;
    public FrameType type;
    public short length;

    public FrameHead(FrameType type, int length) {
        this.type = type;
        // The cast keeps only the low 16 bits, so 40000 is stored as -25536; array() writes those
        // same bits, so the bytes on the wire are unchanged.
        this.length = (short)length;
    }

    /**
     * From raw received data
     * @param buf data received
     * @throws Throwable error thrown
     */
    public FrameHead(byte[] buf) throws Throwable {
        // Absolute reads at offsets 0 to 3, so buf needs at least 4 bytes or an
        // IndexOutOfBoundsException is thrown; any bytes after the fourth are ignored.
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        seq = bb.get(0);
        byte typeByte = bb.get(1);
        // Little-endian and signed: bytes 0x05 0x00 give 5, and any value above 32767 reads as
        // negative.
        length = bb.getShort(2);
        switch(typeByte) {
            case 0:
                if (length != 0) {
                    throw new InvalidLengthForAck();
                }
                type = FrameType.FRAME_ACK;
                break;

            case 1:
                // Lengths above 32767 read as negative here, so they are rejected along with zero.
                if (length < 1) {
                    throw new EmptyPayloadNotSupportedForCmd();
                }
                type = FrameType.FRAME_CMD;
                break;

            // AUX frames accept any length, including zero.
            case 2:
                type = FrameType.FRAME_AUX;
                break;
            default:
                throw new InvalidFrameType();
        }
    }

    /**
     * Make raw data from frame header with current seq
     * @param seq number to write
     * @return raw data prepared to be sent
     */
    public byte[] array(int seq) {
        // The seq field is not used; only the low byte of the argument is written, so 257 becomes
        // 1. The length is split low byte first, which matches the little-endian read in the
        // constructor.
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte)seq)
                .put((byte)type.ordinal())
                .put((byte)(length&0xff))
                .put((byte)((length>>8)&0xff))
                .array();
    }

    @Override
    public String toString() {
        return "FrameHead {\n" +
                "seq=" + seq + "\n" +
                "type=" + type + "\n" +
                "length=" + length + "\n" +
                '}';
    }
}
