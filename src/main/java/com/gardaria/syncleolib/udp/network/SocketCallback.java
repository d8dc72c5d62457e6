/*
 * Listener for datagrams read by Socket, invoked on its receive thread with a private copy of each
 * payload.
 */
package com.gardaria.syncleolib.udp.network;

import java.net.InetSocketAddress;

public interface SocketCallback {
	/** 
	 * Implement this method if you want to receive external data.
	 * This method is called in separate thread.
	 * @param external_data Received datagram payload
	 * @param sender_address Address of the sender
	 */
	void onReceive(byte[] external_data, InetSocketAddress sender_address);
}
