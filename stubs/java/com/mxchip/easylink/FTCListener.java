/*
 * Stand-in for the MXCHIP EasyLink SDK, which is not served: only the members this app calls.
 */
package com.mxchip.easylink;

public interface FTCListener {
    void onFTCfinished(String ip, String data);

    void isSmallMTU(int mtu);
}
