/*
 * Frame kinds whose ordinals 0, 1 and 2 are the type byte on the wire.
 */
package com.gardaria.syncleolib.udp.api.connection.model;

public enum FrameType {FRAME_ACK, FRAME_CMD, FRAME_AUX} // this order is important
