/*
 * Stand-in for a type-9 appliance (GSV-150) on the galbetia.matrix LAN protocol, written from the
 * app's side (galbetia.matrix.local); not vendor code. It listens on 127.0.0.1 only.
 *
 * Message: version(1) msgId(1) code(1) optNum(1) u16 length, u16 CRC-16/ARC of the content, content
 * (all big-endian).
 * - Search, UDP 7689: a message of code 0x1e whose content is the 48-bit main domain shifted up
 *   16 bits. While {@link #online}, and when the domain is its own (or it has none), it answers to
 *   port 8689 of the sender with code 0x1f, version 5: ip(4) main domain(6) sub domain(2) lan mode(1)
 *   security mode(1) padding(2) physical id.
 * - Ping, UDP 6691..6702: a plain frame u16 length, security type 0, reserved, then a message of
 *   code 0x03; answered to the sender in the same frame with content version(1) state(1) pair(1)
 *   main domain(3 low bytes) physical id. State 6 is "connected to the cloud".
 * - Provisioning, UDP {@link #linkPort()}: the ESPTouch stand-in's datagram "ssid\nbssid\npassword".
 *   When ssid and password are those of {@link #homeSsid}/{@link #homeKey} it joins: online, state 6.
 */
package com.gardaria.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MatrixAppliance {
    public static final int SEARCH_PORT = 7689, REPLY_PORT = 8689, PING_PORT = 6691, PING_PORTS = 12;

    public final String physicalId;
    public final long mainDomain;
    public final String homeSsid, homeKey;
    public volatile boolean online;
    public volatile int state;
    /** What the last provisioning datagram carried: ssid, bssid, password. */
    public volatile String[] received;
    /** Pings answered. */
    public volatile int pings;

    private final List<DatagramChannel> channels = new ArrayList<>();
    private DatagramChannel search, link;
    private Selector selector;
    private Thread thread;

    public MatrixAppliance(String physicalId, long mainDomain, String homeSsid, String homeKey) {
        this.physicalId = physicalId;
        this.mainDomain = mainDomain;
        this.homeSsid = homeSsid;
        this.homeKey = homeKey;
    }

    public void start() throws IOException {
        selector = Selector.open();
        search = open(SEARCH_PORT);
        for (int i = 0; i < PING_PORTS; i++) open(PING_PORT + i);
        link = open(0);
        thread = new Thread(this::loop, "matrix-appliance");
        thread.setDaemon(true);
        thread.start();
    }

    public int linkPort() {
        return link.socket().getLocalPort();
    }

    public void close() throws IOException {
        if (thread != null) thread.interrupt();
        for (DatagramChannel c : channels) c.close();
        if (selector != null) selector.close();
    }

    private DatagramChannel open(int port) throws IOException {
        DatagramChannel c = DatagramChannel.open();
        c.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        c.configureBlocking(false);
        c.register(selector, SelectionKey.OP_READ);
        channels.add(c);
        return c;
    }

    private void loop() {
        ByteBuffer buf = ByteBuffer.allocate(1024);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                selector.select(100);
                for (SelectionKey k : selector.selectedKeys()) {
                    DatagramChannel c = (DatagramChannel) k.channel();
                    buf.clear();
                    SocketAddress from = c.receive(buf);
                    if (from == null) continue;
                    handle(c, Arrays.copyOf(buf.array(), buf.position()), (InetSocketAddress) from);
                }
                selector.selectedKeys().clear();
            }
        } catch (IOException ignored) {
        }
    }

    private void handle(DatagramChannel c, byte[] d, InetSocketAddress from) throws IOException {
        if (c == link) {
            received = new String(d).split("\n", -1);
            if (received.length == 3 && received[0].equals(homeSsid) && received[2].equals(homeKey)) {
                online = true;
                state = 6;
            }
        } else if (c == search) {
            byte[] content = content(d);
            if (!online || content == null || code(d) != 0x1e || content.length != 8) return;
            long domain = ByteBuffer.wrap(content).getLong() >>> 16;
            if (mainDomain != 0 && domain != mainDomain) return;
            byte[] id = physicalId.getBytes();
            byte[] reply = ByteBuffer.allocate(16 + id.length).put(new byte[]{127, 0, 0, 1})
                    .put(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(mainDomain).array(), 2, 8))
                    .putShort((short) 0).put((byte) 0).put((byte) 0).putShort((short) 0).put(id).array();
            c.send(ByteBuffer.wrap(message(5, 0x1f, reply)), new InetSocketAddress(from.getAddress(), REPLY_PORT));
        } else if (online && d.length >= 4 && d[2] == 0) {
            byte[] m = Arrays.copyOfRange(d, 4, d.length);
            if (content(m) == null || code(m) != 0x03) return;
            byte[] id = physicalId.getBytes();
            byte[] reply = ByteBuffer.allocate(6 + id.length).put((byte) 5).put((byte) state).put((byte) 1)
                    .put(Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(mainDomain).array(), 5, 8)).put(id).array();
            byte[] msg = message(5, 0x03, reply);
            c.send(ByteBuffer.wrap(ByteBuffer.allocate(4 + msg.length).putShort((short) msg.length).put((byte) 0)
                    .put((byte) 0).put(msg).array()), from);
            pings++;
        }
    }

    private static int code(byte[] m) {
        return m[2] & 0xFF;
    }

    /** The content of a message whose length and CRC check out, else null. */
    private static byte[] content(byte[] m) {
        if (m.length < 8) return null;
        ByteBuffer b = ByteBuffer.wrap(m);
        int length = b.getShort(4) & 0xFFFF, crc = b.getShort(6) & 0xFFFF;
        if (m.length < 8 + length) return null;
        byte[] content = Arrays.copyOfRange(m, 8, 8 + length);
        return crc16(content) == crc ? content : null;
    }

    private static byte[] message(int version, int code, byte[] content) {
        return ByteBuffer.allocate(8 + content.length).put((byte) version).put((byte) 0).put((byte) code).put((byte) 0)
                .putShort((short) content.length).putShort((short) crc16(content)).put(content).array();
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte x : data) {
            crc ^= x & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }
}
