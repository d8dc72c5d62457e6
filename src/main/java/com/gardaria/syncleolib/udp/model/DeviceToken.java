/*
 * Wraps raw token bytes with lowercase and plain hex renderings.
 */
package com.gardaria.syncleolib.udp.model;

import com.gardaria.syncleolib.utils.ByteUtils;

public class DeviceToken {
    public byte[] token;
    /**
     * Keeps the caller's array itself, so later writes to that array change this token.
     */
    public DeviceToken(byte[] token){
        this.token = token;
    }

    public String asHex() {
        return ByteUtils.bytesToHex(token).toLowerCase();
    }
    public String toString(){
        return "DeviceToken {\n" +
                "\ttoken="+ ByteUtils.bytesToHex(token)+"\n"+
                "}";
    }
}
