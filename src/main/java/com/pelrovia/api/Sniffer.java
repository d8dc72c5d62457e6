/*
 * Sends a Wi-Fi network name and password to nearby devices by packing each byte into the last
 * three octets of a 224.x.x.x multicast address and sending padding-only datagrams through
 * UDPClient to port 8000. A second thread listens on UDP port 6001 for replies. startSniffer
 * stores the credentials in shared fields and starts both threads; SnifferThread repeats its four
 * frame kinds until stopSniffer sets the shared stopped flag. RecvThread posts each received
 * packet to mHandler, which passes the sender address to the EventListener.
 */
package com.pelrovia.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;

@SuppressWarnings("deprecation")
public class Sniffer {
	private final static String TAG = "Sniffer";
	private static int sendCount = 5;
	private static char xorKey = 'w';
	private String ssid;
	private String password;
	private Boolean stopped;
	private UDPClient udpClient;
	private static int port = 8000;
	int padding;
	private SnifferThread snifferThread;
	private RecvThread recvThread;
	
	/**
	 * One frame: header keeps type in its top 3 bits and index in its low 5, so type 1, index 3
	 * gives 0x23.
	 */
	class SendData {
		public byte type;
		public byte index;
		public byte header;
		public byte value;
		public byte checksum;
		
		// Encodes the frame as a 224.header.value.checksum multicast address
		public String getAddress() {
			byte[] data = new byte[4];
			// A first octet of 224 keeps every generated address in the multicast range.
			data[0] = (byte)(224);		
			data[1] = header;
			data[2] = value;
			data[3] = checksum;
			String address = null;
			try {
				address = InetAddress.getByAddress(data).toString();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			// InetAddress built without a host name prints as "/a.b.c.d", so the leading slash is
			// dropped.
			return address.substring(1);
		}
	}
	
	private Sniffer() {
		// A Handler built without a Looper binds to the thread that first calls getInstance, so
		// listener callbacks run there rather than on RecvThread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (listener != null) {
					DatagramPacket dp = (DatagramPacket) msg.obj;
					listener.onDeviceOnline(dp.getAddress().toString());
				}
			}			
		};
		sendData = new SendData();
		udpClient = UDPClient.getInstance();
		recvThread = new RecvThread();
	}
	
	private static Sniffer instance = null;
	public static Sniffer getInstance() {
		if (instance == null)
			instance = new Sniffer();
		return instance;
	}
	
	public static String getVersion() {
		return "V1.1";
	}
	
	public static interface Callback {
		public void onFinish();
	}
	
	public interface EventListener {
		void onDeviceOnline(String IP);
	}
	
	EventListener listener;
	
	public void setListener(EventListener listener) {
		this.listener = listener;
	}
	
	private SendData sendData;
	
	class SnifferThread extends Thread {
		@Override
		public void run() {
			// The index field has 5 bits, so positions 0 to 31 fit; longer strings end the thread
			// before anything is sent.
			if (ssid == null || password == null || ssid.length() > 32 || password.length() > 32)
				return;
	
				while (stopped != true) {
					{
						sendData.type = 0;
						sendData.index = 0;
						// Type 0 carries the SSID length; for length 5 the checksum is 0 ^ 5 ^
						// 0x77 = 0x72, giving 224.0.5.114.
						sendData.header = (byte) ((sendData.type << 5 | sendData.index & 0x1F));
						sendData.value = (byte) (ssid.length());
						sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
						// Only the length frames use padding + 40 bytes, so their datagram size
						// varies with the random padding.
						String payload = new String(new byte[padding + 40]);
						for (int i = 0; i < sendCount; i++) {
							udpClient.send(payload, sendData.getAddress(), port);
						}
					}
		
					{
						sendData.type = 1;
						// One frame per character, each sent once; the byte cast keeps only the
						// low 8 bits of each char.
						for (int i = 0; i < ssid.length(); ++i) {
							sendData.index = (byte) i;
							sendData.header = (byte) (sendData.type << 5 | sendData.index & 0x1F);
							sendData.value = (byte) ssid.charAt(i);
							sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
							String payload = new String(new byte[40]);
							udpClient.send(payload, sendData.getAddress(), port);
						}
					}
		
					{
						// Type 2 carries the password length, repeated sendCount times like the
						// SSID length.
						sendData.type = 2;
						sendData.index = 0;
						sendData.header = (byte) (sendData.type << 5 | sendData.index & 0x1F);
						sendData.value = (byte) password.length();
						sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
						String payload = new String(new byte[40]);
						for (int i = 0; i < sendCount; i++) {
							udpClient.send(payload, sendData.getAddress(), port);
						}
					}
		
					{
						sendData.type = 3;
						for (int i = 0; i < password.length(); ++i) {
							sendData.index = (byte) i;
							sendData.header = (byte) (sendData.type << 5 | sendData.index & 0x1F);
							sendData.value = (byte) password.charAt(i);
							sendData.checksum = (byte) (sendData.header ^ sendData.value ^ xorKey);
							String payload = new String(new byte[40]);
							udpClient.send(payload, sendData.getAddress(), port);
						}
					}
					// stopped is checked only at the loop top, so a round already under way still
					// finishes after stopSniffer.
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	
	public void startSniffer(String ssid, String password) {
		if (ssid == null)
			return;
		if (password == null)
			password = "";
		this.ssid = ssid;
		this.password = password;
		Random rand = new Random();
		// Modulo 50 plus 1 caps the extra padding at 50 bytes.
		padding = (Math.abs(rand.nextInt())) % 50 + 1;
		if (snifferThread == null)
			snifferThread = new SnifferThread();
		switch (snifferThread.getState()) {
		// TERMINATED falls through to NEW, so a finished thread is replaced and then started; a
		// running one keeps going and simply reads the new ssid and password on its next round.
		case TERMINATED:
			snifferThread = new SnifferThread();
		case NEW:
			stopped = false;
			snifferThread.start();
			break;
		default:
			Log.e(TAG, "The sniffing thread is in state " + snifferThread.getState().toString());
		}
		switch (recvThread.getState()) {
		case TERMINATED:
			recvThread = new RecvThread();
		case NEW:
			recvThread.start();
			break;
		default:
			Log.e(TAG, "The recving thread is in state " + recvThread.getState().toString());
		}
	}
	
	public void stopSniffer() {
		// The receiver notices within the one-second socket timeout.
		stopped = true;
		recvThread.stopRunning();
	}
	
	private Handler mHandler;
	
	class RecvThread extends Thread {
		private DatagramSocket socket;
		private boolean running;
		
		public RecvThread() {
			super();
		}
		
		@Override
		public void run() {
			// Each receive gets a fresh DatagramPacket, so the packet handed to mHandler is not
			// reused, although all of them share buf.
			byte[] buf = new byte[1024]; 
			while (running == true) {
				try {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					socket.receive(dp);
					if (listener != null) {
						mHandler.sendMessage(mHandler.obtainMessage(1, dp));
					}
				} catch (SocketTimeoutException e) {
					// ignore
				} catch(IOException e){
					e.printStackTrace();
				}
			} 
			// Closing and clearing the socket lets a later start bind port 6001 again.
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}
		
		@Override
		public void start() {
			// If binding fails the method returns before super.start, leaving the thread NEW so
			// the next startSniffer retries.
			running = true;
			if (socket == null) {
				try {
					socket = new DatagramSocket(6001);				
					// The timeout makes receive return every second so the loop can recheck
					// running.
					socket.setSoTimeout(1000);
				} catch (SocketException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					return;
				}
			}
			super.start();
		}

		public void stopRunning() {
			running = false;
		}
	}
}
