/*
 * Stand-in for the MXCHIP EasyLink SDK, which is not served: only the members this app calls.
 * The user info sent along with the credentials, as the text "mac\nip\nvalue".
 */
package com.mxchip.easylink;

public class EasyLinkUserInfo {
    private final String mac;
    private final int ip;
    private final int value;

    public EasyLinkUserInfo(String mac, int ip, int value) {
        this.mac = mac;
        this.ip = ip;
        this.value = value;
    }

    public byte[] getBytes() {
        return (mac + "\n" + ip + "\n" + value).getBytes();
    }
}
