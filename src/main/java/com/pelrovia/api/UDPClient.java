package com.pelrovia.api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends single UDP datagrams from one shared socket; send errors are only printed.
 */
class UDPClient {
	private static UDPClient instance = null;
	private DatagramSocket socket;

	public static synchronized UDPClient getInstance() {
		if (instance == null)
			instance = new UDPClient();
		return instance;
	}

	/**
	 * Sends the bytes of data to host:port.
	 */
	public void send(String data, String host, int port) {
		try {
			if (socket == null)
				socket = new DatagramSocket();
			byte[] bytes = data.getBytes();
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
