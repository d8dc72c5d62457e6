/*
 * Stand-in for the HiFlying SmartLink SDK, which is not served: only the members this app calls.
 * A module that answered the link: its address and the MAC text it sent.
 */
package com.hiflying.smartlink;

public class SmartLinkedModule {
    private final String ip;
    private final String mac;

    public SmartLinkedModule(String ip, String mac) {
        this.ip = ip;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
