/*
 * Wraps MAC bytes with value equality on the array contents, plus helpers for a 6-byte copy and
 * lowercase hex.
 */
package com.gardaria.syncleolib.udp.model;

import com.gardaria.syncleolib.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MacAddress {
    private byte[] mac;

    public MacAddress(byte[] mac){
        // Stores the caller's array itself, so later writes to that array change this address.
        this.mac = mac;
    }
    public MacAddress(MacAddress mac){
        this.mac = mac.array();
    }
    public MacAddress(String macAddress){
        mac = ByteUtils.hexToBytes(macAddress);
    }
    public byte[] array(){
        // Copies into a fresh 6-byte buffer. A 4-byte mac comes back as those 4 bytes plus two
        // zeros, and more than 6 bytes throws BufferOverflowException.
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put(mac).array();
    }

    public String asHex(){
        return ByteUtils.bytesToHex(mac).toLowerCase();
    }

    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mac == null ? 0 : Arrays.hashCode(mac));
        return result;
    }

    @Override public boolean equals( Object obj ) {
        if(!(obj instanceof MacAddress)) return false;
        MacAddress that = (MacAddress)obj;
        return Arrays.equals(mac, that.mac);
    }

    public String toString(){
        return "MacAddress {\n" + "\tmac=" + ByteUtils.bytesToHex(mac) +"\n"+ "}";
    }
}
