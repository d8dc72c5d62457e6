/*
 * Wraps LocalMessage bytes in an outer frame: a 2-byte length, a security-type byte and a reserved
 * byte, then the message bytes, AES-encrypted when a key is set. encrypt builds this frame. The
 * decrypt overloads read it back from a byte array or a stream and pass the inner bytes to
 * LocalMessage.fromBytes, which does its own length and CRC checks.
 */
package galbetia.matrix.local;

import galbetia.matrix.MatrixError;
import galbetia.matrix.util.AesUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * manage security related operations
 */
class SecuritySession {
    public static final byte SECURITY_TYPE_NONE = 0x0;
    public static final byte SECURITY_TYPE_RSA = 0x1;
    public static final byte SECURITY_TYPE_AES = 0x2;

    private final byte reserved;
    private final byte secType;
    private String aesKey;
    public SecuritySession(String key) {
        reserved = 0;
        // A null key means no encryption, and the type byte then sends 0.
        secType = key != null ? SECURITY_TYPE_AES : SECURITY_TYPE_NONE;
        aesKey = key;
    }

    public byte[] encrypt(LocalMessage msg) throws GeneralSecurityException {
        byte[] bytes =  msg.toBytes();
        if (aesKey != null) {
            bytes = AesUtil.encrypt(bytes, aesKey.getBytes());
        }
        // The length field counts only the payload, which may be encrypted, and not the 4 header
        // bytes. For example, an 11-byte message without a key makes a 15-byte frame whose first
        // short is 11.
        return ByteBuffer.allocate(bytes.length + 4).putShort((short)bytes.length)
                .put(secType).put(reserved).put(bytes).array();
    }

    public LocalMessage decrypt(byte[] bytes) throws GeneralSecurityException, MatrixError {
        return decrypt(bytes, aesKey);
    }

    /**
     * The static form lets a caller decrypt with a key other than this session's.
     */
    public static LocalMessage decrypt(byte[] bytes, String key) throws GeneralSecurityException, MatrixError {
        if (bytes == null || bytes.length < 4) {
            throw new MatrixError(MatrixError.INTERNAL_ERROR, "Local message too short");
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        int length = bb.getShort() & 0x0000ffff;
        // The type and reserved bytes are never read; whether to decrypt depends only on the key,
        // not on the received type byte.
        if (length > bytes.length - 4) {
            throw new MatrixError(MatrixError.INTERNAL_ERROR, "Local message length exceeds data");
        }
        bytes = ByteBuffer.allocate(length).put(bytes, 4, length).array();
        if (key != null) {
            bytes = AesUtil.decrypt(bytes, key.getBytes());
        }
        return LocalMessage.fromBytes(bytes);
    }

    public LocalMessage decrypt(InputStream in) throws IOException, GeneralSecurityException, MatrixError {
        ByteBuffer bb = ByteBuffer.allocate(4);
        // readFully: a stream (a socket) may hand the frame over in several reads.
        new DataInputStream(in).readFully(bb.array());
        // Bytes that follow this frame stay in the stream for the next call. If the stream ends
        // early, readFully throws EOFException.
        int length = bb.getShort() & 0x0000ffff;
        byte[] bytes = new byte[length];
        new DataInputStream(in).readFully(bytes);
        if (aesKey != null) {
            bytes = AesUtil.decrypt(bytes, aesKey.getBytes());
        }
        return LocalMessage.fromBytes(bytes);
    }
}
