package com.gardaria.gourmia.utils;

/**
 * Utils is a class containing utility methods for operations with bytes.
 */
public class ByteUtils {

    /**
     * Method checks whether array of bytes contains some bytes as start.
     *
     * @param array
     *          - array of target bytes
     * @param start
     *          - array of bytes to find in array
     * @return true if start is at start of array, false otherwise
     */
    public static boolean startsWith(byte[] array, byte[] start) {
        return startsWith(array, 0, start);
    }

    /**
     * Method checks whether array of bytes contains some bytes as start.
     *
     * @param array
     *          - array of target bytes
     * @param offset
     *          - offset of start position
     * @param start
     *          - array of bytes to find in array
     * @return true if start is at start position, false otherwise
     */
    public static boolean startsWith(byte[] array, int offset, byte[] start) {
        if(start.length > array.length - offset)
            return false;
        for (int i = 0; i < start.length; i++)
            if(array[offset + i] != start[i])
                return false;
        return true;
    }

    /**
     * Method compares 2 byte arrays, returning true on equality, false otherwise.
     *
     * @param array1
     *          - fixed array
     * @param array2
     *          - array to compare with first one
     * @return true if all bytes of array1 and array2 equal, false otherwise
     */
    public static boolean equals(byte[] array1, byte[] array2) {
        if(array2.length != array1.length)
            return false;
        return startsWith(array1, 0, array2);
    }

    /**
     * Method copies part of source array to destination.
     *
     * @param source
     *          - array of bytes to copy from
     * @param offset
     *          - start position to copy from
     * @param end
     *          - end position of source array to copy from
     * @param dest
     *          - destination array to store values
     * @param destOffset
     *          - start position to store values in dest array
     */
    public static void getBytes(byte[] source, int offset, int end, byte[] dest, int destOffset) {
        System.arraycopy(source, offset, dest, destOffset, end - offset);
    }

    /**
     * Method extracts sub-array from array, starting from start position.
     *
     * @param array
     *          - array to extract sub-array
     * @param start
     *          - start position of sub-array
     * @return - sub-array
     */
    public static byte[] subbytes(byte[] array, int start) {
        return subbytes(array, start, array.length);
    }


    /**
     * Method extracts sub-array from array, starting from start position and ending in end.
     *
     * @param array
     *          - array to extract sub-array
     * @param start
     *          - start position of sub-array
     * @param end
     *          - end position of sub-array
     * @return - sub-array
     */
    public static byte[] subbytes(byte[] array, int start, int end) {
        byte[] result = new byte[end - start];
        getBytes(array, start, end, result, 0);
        return result;
    }
}
