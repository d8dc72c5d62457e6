/*
 * Frames matrix messages for the local link as an 8-byte header followed by the content. The
 * header holds version, message id, code and option number (one byte each), then the content
 * length and a CRC-16 of the content as big-endian shorts. toBytes writes this layout, and
 * fromBytes parses it, checks the length and CRC, and rebuilds the message.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixError;
import galbetia.matrix.util.Crc16Util;

import java.nio.ByteBuffer;

/**
 * GalbeTia matrix messages
 */
class LocalMessage extends DeviceMessage {
    public static final int MAX_ID = 256;
    byte version = 0;  // Protocol version
    byte msgId = 0;  // message ID
    private byte optNum = 0;
    private final int totalMsgCrc;
    private LocalMessage(byte version, int code, byte msgId, byte optNum, byte[] content) {
        super(code, content);
        this.version = version;
        this.msgId = msgId;
        this.optNum = optNum;
        // The CRC covers only the content, and null content gives 0.
        this.totalMsgCrc = content != null ? Crc16Util.getCrc16(content, content.length) : 0;
    }

    public LocalMessage(int code, byte[] content){
        this((byte) 0, code, (byte)0, (byte) 0, content);
    }

    public byte[] toBytes() {
        int length = 0;
        if (content != null) {
            length = content.length;
        }
        // For example, 3 content bytes give an 11-byte array. The code is cut down to its low byte
        // and the length to 16 bits.
        ByteBuffer bb = ByteBuffer.allocate(8+length).put(version).put(msgId).put((byte)code).put(optNum)
                    .putShort((short)length).putShort((short)totalMsgCrc);

        if(content != null)
            bb.put(content);
        return bb.array();
    }

    public static LocalMessage fromBytes(byte[] bytes) throws MatrixError {
        if (bytes == null || bytes.length < 8) {
            throw new MatrixError(MatrixError.INTERNAL_ERROR, "Local message too short");
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        byte version = bb.get();
        byte msgId = bb.get();
        // The mask keeps the code in the range 0..255, so codes above 127 do not turn negative.
        int code   = bb.get() & 0x000000ff;
        byte optNum= bb.get();
        int length = bb.getShort() & 0x0000ffff;
        int totalCrc=bb.getShort() & 0x0000ffff;
        // Any bytes past the declared length are ignored.
        if (length > bb.remaining()) {
            throw new MatrixError(MatrixError.INTERNAL_ERROR, "Local message length exceeds data");
        }
        byte[] content = new byte[length];
        bb.get(content);
        // A stored CRC that does not match the received content rejects the whole message.
        if (Crc16Util.getCrc16(content, content.length) != totalCrc){
            throw new MatrixError(MatrixError.INTERNAL_ERROR, "Local message fail CRC check");
        }

        return new LocalMessage(version, code, msgId, optNum, content);
    }
}
