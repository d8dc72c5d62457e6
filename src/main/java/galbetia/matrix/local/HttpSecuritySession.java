package galbetia.matrix.local;

import galbetia.matrix.MatrixError;
import galbetia.matrix.util.AesUtil;
import galbetia.matrix.util.Crc16Util;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Frames local messages as version(1), code(1), CRC16(2), content, optionally AES-encrypted as a
 * whole.
 */
class HttpSecuritySession {

    private final String aesKey;

    /**
     * @param aesKey AES key for local messages, or null to leave them unencrypted
     */
    public HttpSecuritySession(String aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] encrypt(LocalMessage message) throws GeneralSecurityException {
        byte[] content = message.getContent();
        // The 4 extra bytes hold the version, code and CRC ahead of the content.
        byte[] origin = ByteBuffer.allocate(content.length + 4)
                .put((byte) 1)
                .put((byte) message.code)
                .putShort((short) Crc16Util.getCrc16(content, content.length))
                .put(content)
                .array();
        if (aesKey != null) {
            return AesUtil.encrypt(origin, aesKey.getBytes());
        }
        return origin;
    }

    /**
     * Decrypts (if a key is set) and checks the CRC of a local message.
     */
    public LocalMessage decrypt(byte[] bytes) throws GeneralSecurityException, MatrixError {
        byte[] origin;
        if (aesKey != null) {
            origin = AesUtil.decrypt(bytes, aesKey.getBytes());
        } else {
            origin = bytes;
        }
        // Fewer than 4 bytes cannot hold the header; exactly 4 gives empty content.
        if (origin == null || origin.length < 4) {
            throw new MatrixError(MatrixError.INTERNAL_ERROR, "Local message too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(origin);
        buffer.get(); // version
        byte code = buffer.get();
        // Masked to 0..65535 so it compares with the unsigned CRC result.
        int crc16 = buffer.getShort() & 0xFFFF;
        int length = origin.length - 4;
        byte[] content = ByteBuffer.allocate(length).put(origin, 4, length).array();
        if (Crc16Util.getCrc16(content, content.length) != crc16) {
            throw new MatrixError(MatrixError.INTERNAL_ERROR, "Local message fail CRC check");
        }
        // Code is widened unsigned, so byte 0x9F becomes 159, not -97.
        return new LocalMessage(code & 0xff, content);
    }
}
