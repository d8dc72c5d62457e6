/*
 * Static helpers that convert between byte arrays and hexadecimal or MAC-address strings, between
 * integers and little- or big-endian byte arrays, and that read or change single bits. Every
 * method is independent and keeps no state. The only shared data is the uppercase digit table used
 * by bytesToHex. The integer helpers use different byte orders, so the right encoder must be
 * paired with the right decoder.
 */
package com.gardaria.syncleolib.utils;

/**
 * Helper class for byte manipulation.
 */

public class ByteUtils {
    /**
     * Indexed by a 4-bit value from 0 to 15; bytesToHex lowercases its result afterwards.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Convert byte array to HEX string
     * @param bytes Bytes array to convert
     * @return HEX string representation of bytes
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF removes sign extension, so a byte of -1 becomes 255 and maps to
            // "ff" instead of a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase();
    }

    /**
     * Convert HEX string to byte array
     * @param s String in HEX format
     * @return Array of bytes
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        // Two characters make one byte, so the string must have even length; for an odd length the
        // last pass reads past the end and throws. "1aff" gives {0x1a, (byte)0xff}.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Convert byte array to string using the default charset, trimmed.
     * @param bytes Array of bytes
     * @return String representation of the bytes
     */
    public static String bytesToString(byte[] bytes) {
        // trim drops every leading and trailing character at or below U+0020, and that includes
        // zero bytes used as padding.
        return new String(bytes).trim();
    }

    /**
     * Convert string to array of bytes using the default charset.
     * @param string String for conversion
     * @return Array of bytes
     */
    public static byte[] stringToBytes(String string) {
        return string.getBytes();
    }

    /**
     * Parse 2 bytes array to integer.
     * @param bytes Two bytes as array
     * @return Integer representation of two bytes
     */
    public static int parseTwoBytesInt(byte[] bytes) {
        // Little-endian, with bytes[0] as the low byte: {0x34, 0x12} gives 0x1234 = 4660, the
        // layout intTo2Byte produces.
        return ((bytes[1] & 0xFF) << 8| (bytes[0] & 0xFF));
    }

    /**
     * Parse 4 bytes array to integer.
     * @param bytes Four bytes as array
     * @return Integer representation of four bytes
     */
    public static int parseFourBytesInt(byte[] bytes) {
        // Also little-endian, with bytes[0] least significant: {0x01, 0, 0, 0} gives 1. This is
        // the reverse of the order intToByteArray writes.
        return ((bytes[3] & 0xFF) << 24| (bytes[2] & 0xFF) << 16| (bytes[1] & 0xFF) << 8| (bytes[0] & 0xFF));
    }

    /**
     * Convert mac address bytes as array to string presentation.
     * @param bytes Mac address bytes
     * @return String representation of mac address
     */
    public static String parseMacBytes(byte[] bytes) {
        // Capacity 18 fits a six-byte address: 12 digits plus 5 colons.
        StringBuilder mac = new StringBuilder(18);

        for (byte b : bytes) {
            if (mac.length() > 0)
                mac.append(':');

            // A colon comes before every byte except the first, and %02x prints two lowercase
            // digits, so {0x0a, (byte)0xbc} becomes "0a:bc".
            mac.append(String.format("%02x", b));
        }
        return mac.toString() ;
    }

    /**
     * Convert mac address string presentation to bytes.
     * @param mac String representation of mac address
     * @return Mac address bytes
     */
    public static byte[] parseMacBytes(String mac) {
        // Expects digits only, with no colons, as parseMac returns. Each pair of characters
        // becomes one byte and a trailing odd character is dropped, so "a1b2" gives {(byte)0xa1,
        // (byte)0xb2}.
        byte[] mac_bytes = new byte[mac.length() / 2];
        String pair = "";
        int j = 0, i = 1;
        char[] mac_chars = mac.toCharArray();

        for (char mac_char : mac_chars) {
            pair += mac_char;

            if (i % 2 == 0) {
                // parseInt reads the pair as a value from 0 to 255 and the cast keeps its low 8
                // bits, so "ff" is stored as -1.
                mac_bytes[j] = (byte) Integer.parseInt(pair, 16);
                j++;
                pair = "";
            }
            i++;
        }
        return mac_bytes;
    }

    /**
     * Parse MAC address string presentation.
     * @param mac string presentation of mac address, ex. XX:XX:XX:XX:XX:XX
     * @return Mac address string without colons, ex. xxxxxxxxxxxx
     */
    public static String parseMac(String mac) {
        // Inverse of toMac: "AA:BB" becomes "aabb".
        return mac.toLowerCase().replace(":", "");
    }

    /**
     * Parse MAC address string presentation.
     * @param mac string presentation of mac address, ex. xxxxxxxxxxxx
     * @return Mac address string with colons, ex. xx:xx:xx:xx:xx:xx
     */
    public static String toMac(String mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length(); i++) {
            if (i == 0)
                sb.append(mac.substring(i, i + 1));
            else {
                // A colon goes before every even index after the first, so "a1b2c3" becomes
                // "a1:b2:c3" with its case kept.
                if (i % 2 == 0) {
                    sb.append(':');
                }
                sb.append(mac.substring(i, i + 1));
            }
        }
        return sb.toString();
    }


    /**
     * Convert integer to two bytes.
     * @param value Integer for conversion to two bytes.
     * @return Array of two bytes.
     */
    public static byte[] intTo2Byte(int value) {
        byte[] result = new byte[2];
        result[0] = (byte) (value & 0xFF);
        // Only the low 16 bits survive: 0x12345 gives {0x45, 0x23}.
        result[1] = (byte) ((value >> 8) & 0xFF);
        return result;
    }

    /**
     *  Converts an integer into an array of bytes.
     * @param num The number to convert.
     * @return An array of bytes representing the input integer, most significant byte first.
     */
    public static byte[] intToByteArray(int num) {
        byte[] arr = new byte[4];
        // Big-endian, most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
        arr[0] = (byte)(num >>> 24);
        arr[1] = (byte)(num >>> 16);
        arr[2] = (byte)(num >>> 8);
        arr[3] = (byte)num;
        return arr;
    }

    /**
     * Concat 2 arrays in 1
     * @param a First array to concat
     * @param b Second array to concat
     * @return Array which contains all elements of a array than all elements of b array.
     */
    public static byte[] concatArrays(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Byte to integer
     * @param b Byte to convert
     * @return Unsigned integer value of the byte
     */
    public static int byteToUnsignedInt(byte b){
        // The shifted zero adds nothing, so the result is b & 0xFF in 0..255; (byte)-56 gives 200.
        return 0x00 << 24 | b & 0xff;
    }

    /**
     * Clear bit by offset
     * @param value Integer representation of values with bits inside, which we need to change
     * @param offset Offset of bit inside, which we need to change
     * @return Byte of clear bit
     */
    public static byte clearBit(int value, int offset) {
        // The cast to byte keeps only bits 0 to 7 of the result: clearBit(0xFF, 0) gives
        // (byte)0xFE.
        return (byte) (~(1L << offset) & value);
    }

    /**
     * Get bit by offset
     * @param value Integer representation of values with bits inside, which we need to check
     * @param offset Offset of bit inside, which we need to check
     * @return True if bit is 1, false - bit is 0
     */
    public static boolean getBit(int value, int offset) {
        // getBit(0x08, 3) is true because bit 3 of 0x08 is set.
        return (value & (1L << offset)) != 0;
    }

    /**
     * Set bit by offset
     * @param value Integer representation of values with bits inside, which we need to change
     * @param offset Offset of bit inside, which we need to change
     * @return Byte of changed bit
     */
    public static byte setBit(int value, int offset){
        // As in clearBit, only the low 8 bits are returned: setBit(0x01, 3) gives 0x09.
        return (byte) (value | (1L << offset));
    }

    /**
     * Convert unsigned integer to signed byte
     * @param value Unsigned integer, which we need to convert to signed byte
     * @return Signed byte
     */
    public static byte unsignedIntToByte(int value) {
        // Keeps the low 8 bits, so 200 becomes -56 and 256 becomes 0.
        return (byte) value;
    }
}
