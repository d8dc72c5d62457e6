/*
 * Computes HMAC-SHA256 over byte arrays through the JCA Mac API and turns bytes into lowercase
 * hex, so passing hmacSha256's output to bytesToHex renders a MAC as text.
 */
package com.gardaria.syncleosdk.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

//crypto helpers
public class Crypto {

    //HMAC-SHA256 of data with key, empty on failure
    public static byte[] hmacSha256(byte[] key, byte[] data) {
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        }
        SecretKeySpec spec = new SecretKeySpec(key, "HmacSHA256");
        try {
            mac.init(spec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return mac.doFinal(data);

    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    //bytes to lowercase hex
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0 to 255: byte -85 becomes 171, whose
            // high nibble 10 picks 'A' and low nibble 11 picks 'B'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return (new String(hexChars)).toLowerCase();
    }
}
