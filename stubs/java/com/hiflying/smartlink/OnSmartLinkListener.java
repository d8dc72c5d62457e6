/*
 * Stand-in for the HiFlying SmartLink SDK, which is not served: only the members this app calls.
 */
package com.hiflying.smartlink;

public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
