/*
 * Extends Throwable directly with a fixed message, so callers must declare or catch it.
 */
package com.gardaria.syncleolib.udp.exceptions;

public class InvalidLengthForAck extends Throwable {
    public InvalidLengthForAck(){
        super("Invalid length for ACK");
    }
}
