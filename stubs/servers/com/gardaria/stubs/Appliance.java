/*
 * Stand-in for a connected kitchen appliance, written from the app's side of the protocol
 * (com.gardaria.syncleolib) for tests and local runs; not vendor code. It listens on 127.0.0.1 only.
 *
 * UDP, one socket on the given port: a datagram equal to the discover magic gets the 29-byte
 * "iamhere" reply (magic, u16 type, u32 chip id, MAC, pair mode, little-endian). Every other
 * datagram is a session frame (seq u8 | type u8: 0 ACK, 1 CMD, 2 AUX | u16 LE payload length).
 * Each peer address has its own session: an incoming CMD in sequence is ACKed and handled, a
 * repeat of the previous one only ACKed again; outgoing CMDs wait one at a time for their ACK and
 * are resent every 300 ms, and after 5 tries the session is dropped. A handshake (CMD 0 at seq 0)
 * starts a fresh session and is answered with protocol version, firmware version, mode and the
 * token (all zeros when {@link #reset} is set, as a factory-reset appliance does). Every other
 * command's last data is kept in {@link #state} by command code; with {@link #echo} set it is also
 * reported back to every session as a state frame with the same code and data, the way the app
 * reads a state (its state frames use the codes of its commands).
 *
 * MQTT (optional): connects to the broker URI it is given, subscribes
 * <base>/<type>/<token hex>/control/# and keeps each control payload in {@link #mqttState} by
 * sub-topic, answering it on the matching state topic <base>/<type>/<token hex>/state/<sub>
 * (retained). state/error/connection is "false" while connected and "true" after (last will).
 *
 * Per-type behaviour: subclass and override onCommand / onControl, answering with reply / push /
 * publishState.
 *
 * Standalone: java com.gardaria.stubs.Appliance port=12345 type=9 mac=a1b2c3d4e5f6
 *   token=<32 hex> discover=<hex> iamhere=<32 hex> [fw=1.0] [mode=1] [pair=0] [reset=true] [echo=true]
 *   [broker=tcp://127.0.0.1:1883 base=<mqttBase>]
 */
package com.gardaria.stubs;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Appliance {
    private static final int ACK = 0, CMD = 1;
    private static final int RESEND_MS = 300, MAX_TRIES = 5;

    public final int type;
    public final byte[] mac, token, discover, iamhere;
    public int chipId = 1, pairMode = 0, mode = 1, fwMajor = 1, fwMinor = 0;
    /** Report each command back as state (same code and data) to every session. */
    public volatile boolean echo;
    /** Answer handshakes with an all-zero token, as an appliance after a factory reset. */
    public volatile boolean reset;
    /** Last data of each UDP command, by command code (0..255). */
    public final Map<Integer, byte[]> state = new ConcurrentHashMap<>();
    /** Last payload of each MQTT control sub-topic. */
    public final Map<String, byte[]> mqttState = new ConcurrentHashMap<>();

    private final Map<InetSocketAddress, Session> sessions = new ConcurrentHashMap<>();
    private DatagramSocket socket;
    private Thread thread;
    private MqttAsyncClient mqtt;
    private String topicBase;

    private static class Session {
        int seqIn, seqOut, tries;
        long lastTry;
        final Queue<byte[]> out = new ConcurrentLinkedQueue<>();
    }

    public Appliance(int type, byte[] mac, byte[] token, byte[] discover, byte[] iamhere) {
        this.type = type;
        this.mac = mac;
        this.token = token;
        this.discover = discover;
        this.iamhere = iamhere;
    }

    /** Starts answering on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int start(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket.setSoTimeout(20);
        thread = new Thread(this::loop, "appliance-" + type);
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    public void close() {
        if (thread != null) thread.interrupt();
        if (socket != null) socket.close();
        if (mqtt != null) {
            try {
                mqtt.publish(topicBase + "state/error/connection", "true".getBytes(), 0, true).waitForCompletion(2000);
                mqtt.disconnect().waitForCompletion(2000);
                mqtt.close();
            } catch (MqttException ignored) {
            }
        }
    }

    /** Per-type hook for a UDP command (not handshake or keep-alive); the default only keeps the value. */
    protected void onCommand(InetSocketAddress peer, int cmd, byte[] data) {
        state.put(cmd, data);
    }

    /** Per-type hook for an MQTT control message; the default keeps it and reports it as state. */
    protected void onControl(String sub, byte[] payload) {
        mqttState.put(sub, payload);
        publishState(sub, payload);
    }

    /** Queues a command frame to one peer. */
    public void reply(InetSocketAddress peer, int cmd, byte[] data) {
        Session s = sessions.get(peer);
        if (s == null) return;
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) cmd;
        System.arraycopy(data, 0, payload, 1, data.length);
        s.out.add(payload);
    }

    /** Queues a state command frame to every connected peer. */
    public void push(int cmd, byte[] data) {
        for (InetSocketAddress peer : sessions.keySet()) reply(peer, cmd, data);
    }

    public int sessionCount() {
        return sessions.size();
    }

    private void loop() {
        byte[] buf = new byte[4096];
        while (!Thread.currentThread().isInterrupted() && !socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
            } catch (SocketTimeoutException ignored) {
            } catch (IOException e) {
                return;
            }
            tick();
        }
    }

    private void handle(byte[] d, InetSocketAddress peer) throws IOException {
        if (Arrays.equals(d, discover)) {
            send(peer, ByteBuffer.allocate(29).order(ByteOrder.LITTLE_ENDIAN).put(iamhere)
                    .putShort((short) type).putInt(chipId).put(mac).put((byte) pairMode).array());
            return;
        }
        if (d.length < 4) return;
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int seq = d[0] & 0xFF, frameType = d[1], len = b.getShort(2) & 0xFFFF;
        if (len + 4 != d.length) return;
        if (frameType == CMD && len > 0 && d[4] == 0 && seq == 0) sessions.put(peer, new Session());
        Session s = sessions.get(peer);
        if (s == null) return;
        if (frameType == ACK) {
            if (seq == s.seqOut && s.out.poll() != null) {
                s.seqOut = (s.seqOut + 1) & 0xFF;
                s.tries = 0;
                s.lastTry = 0;
            }
        } else if (frameType == CMD && len > 0) {
            if (seq == s.seqIn) {
                send(peer, frame(seq, ACK, new byte[0]));
                s.seqIn = (s.seqIn + 1) & 0xFF;
                int cmd = d[4] & 0xFF;
                byte[] data = Arrays.copyOfRange(d, 5, d.length);
                System.out.println("appliance " + type + ": cmd 0x" + Integer.toHexString(cmd) + " " + hex(data));
                if (cmd == 0) {
                    reply(peer, 0, ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1)
                            .put((byte) fwMajor).put((byte) fwMinor).put((byte) mode).put(reset ? new byte[16] : token).array());
                } else if (cmd != 0xFF || data.length > 0) {
                    onCommand(peer, cmd, data);
                    if (echo) push(cmd, data);
                }
            } else if (seq == ((s.seqIn - 1) & 0xFF)) {
                send(peer, frame(seq, ACK, new byte[0]));
            }
        }
    }

    /** Sends the head of each session's queue, again every RESEND_MS until ACKed; drops dead peers. */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Map.Entry<InetSocketAddress, Session> e : sessions.entrySet()) {
            Session s = e.getValue();
            byte[] head = s.out.peek();
            if (head == null || now - s.lastTry < RESEND_MS) continue;
            if (s.tries++ >= MAX_TRIES) {
                sessions.remove(e.getKey());
                continue;
            }
            s.lastTry = now;
            try {
                send(e.getKey(), frame(s.seqOut, CMD, head));
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends one AUX frame (stream data, neither sequenced nor ACKed) to a peer. */
    protected void aux(InetSocketAddress peer, byte[] payload) throws IOException {
        send(peer, frame(0, 2, payload));
    }

    private void send(InetSocketAddress peer, byte[] d) throws IOException {
        socket.send(new DatagramPacket(d, d.length, peer));
    }

    private static byte[] frame(int seq, int type, byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) seq).put((byte) type).putShort((short) payload.length).put(payload).array();
    }

    /** Connects to the broker and takes control messages under <base>/<type>/<token hex>/control/. */
    public void connectMqtt(String brokerUri, String base) throws MqttException {
        topicBase = base + "/" + type + "/" + hex(token) + "/";
        mqtt = new MqttAsyncClient(brokerUri, "appliance-" + hex(mac), new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        o.setWill(topicBase + "state/error/connection", "true".getBytes(), 0, true);
        mqtt.connect(o).waitForCompletion(5000);
        String control = topicBase + "control/";
        mqtt.subscribe(control + "#", 0, (topic, m) -> onControl(topic.substring(control.length()), m.getPayload()))
                .waitForCompletion(5000);
        publishState("error/connection", "false".getBytes());
    }

    /** Publishes (retained) on <base>/<type>/<token hex>/state/<sub>. */
    public void publishState(String sub, byte[] payload) {
        try {
            mqtt.publish(topicBase + "state/" + sub, payload, 0, true);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String a : args) o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        Appliance a = new Appliance(Integer.parseInt(o.get("type")), unhex(o.get("mac")), unhex(o.get("token")),
                unhex(o.get("discover")), unhex(o.get("iamhere")));
        String[] fw = o.getOrDefault("fw", "1.0").split("\\.");
        a.fwMajor = Integer.parseInt(fw[0]);
        a.fwMinor = Integer.parseInt(fw[1]);
        a.mode = Integer.parseInt(o.getOrDefault("mode", "1"));
        a.pairMode = Integer.parseInt(o.getOrDefault("pair", "0"));
        a.reset = Boolean.parseBoolean(o.get("reset"));
        a.echo = Boolean.parseBoolean(o.get("echo"));
        int port = a.start(Integer.parseInt(o.getOrDefault("port", "12345")));
        if (o.containsKey("broker")) a.connectMqtt(o.get("broker"), o.get("base"));
        System.out.println("appliance type " + a.type + " on 127.0.0.1:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(a::close));
        Thread.currentThread().join();
    }
}
