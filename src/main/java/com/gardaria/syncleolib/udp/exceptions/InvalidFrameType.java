/*
 * Checked Throwable subclass with a fixed message, so callers must declare or catch it.
 */
package com.gardaria.syncleolib.udp.exceptions;

public class InvalidFrameType extends Throwable {
    public InvalidFrameType(){
        super("Invalid frame type");
    }
}
