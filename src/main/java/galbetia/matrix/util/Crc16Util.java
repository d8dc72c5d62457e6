/*
 * CRC-16 (ARC: polynomial 0x8005 reflected, initial value 0, no final xor) of local message
 * content. The initial value 0 gives empty content a CRC of 0, which is what LocalMessage writes
 * for a message without content.
 */
package galbetia.matrix.util;

public class Crc16Util {
    /**
     * @return the CRC of the first length bytes of data, 0..65535
     */
    public static int getCrc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
