/*
 * Extends Throwable directly, so callers must declare or catch it, and its message is fixed.
 */
package com.gardaria.syncleolib.udp.exceptions;

public class EmptyPayloadNotSupportedForCmd extends Throwable {
    public EmptyPayloadNotSupportedForCmd(){
        super("Empty payload not supported for CMD");
    }
}
