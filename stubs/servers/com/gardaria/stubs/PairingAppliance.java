/*
 * Stand-in for an appliance being paired, written from the app's side of the protocol
 * (com.gardaria.syncleolib commands); not vendor code. On top of Appliance (discovery, sessions,
 * handshake with mode and token) it sees the Wi-Fi networks in {@link #networks}:
 *
 * - 0x81 "list Wi-Fi" is answered on 0x81: u16 LE count, then per network bssid(6), ssid length(1),
 *   ssid, channel(1), rssi(1), auth(1). The channel each network had in the list is remembered.
 * - 0x82 "set Wi-Fi" (bssid(6), ssid length, ssid, key length, key) is answered on 0x82 with one
 *   byte: 1 no network of that SSID in sight, 2 the key is not the network's, 3 the network moved
 *   to another channel since it was listed, 0 joined: the appliance keeps the network in
 *   {@link #joinedSsid}/{@link #joinedKey} and goes to control mode (mode 1, pair mode 0).
 *   A bssid of ff:ff:ff:ff:ff:ff is the Wi-Fi reset: the network is forgotten, the appliance goes
 *   back to configuration mode (mode 0) and sends no answer.
 */
package com.gardaria.stubs;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PairingAppliance extends Appliance {

    public static class Network {
        public final String ssid, key;
        public final byte[] bssid;
        public final int rssi, auth;
        public volatile int channel;

        public Network(String ssid, String bssidHex, int channel, int rssi, int auth, String key) {
            this.ssid = ssid;
            this.bssid = unhex(bssidHex);
            this.channel = channel;
            this.rssi = rssi;
            this.auth = auth;
            this.key = key;
        }
    }

    public final List<Network> networks = new CopyOnWriteArrayList<>();
    public volatile String joinedSsid, joinedKey;
    private final Map<String, Integer> listedChannels = new ConcurrentHashMap<>();

    public PairingAppliance(int type, byte[] mac, byte[] token, byte[] discover, byte[] iamhere) {
        super(type, mac, token, discover, iamhere);
    }

    @Override
    protected void onCommand(InetSocketAddress peer, int cmd, byte[] data) {
        super.onCommand(peer, cmd, data);
        if (cmd == 0x81) {
            reply(peer, 0x81, list());
        } else if (cmd == 0x82) {
            if (data.length >= 6 && Arrays.equals(Arrays.copyOf(data, 6), new byte[]{-1, -1, -1, -1, -1, -1})) {
                joinedSsid = null;
                joinedKey = null;
                mode = 0;
                return;
            }
            reply(peer, 0x82, new byte[]{(byte) join(data)});
        }
    }

    private byte[] list() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(networks.size());
        out.write(networks.size() >> 8);
        for (Network n : networks) {
            byte[] ssid = n.ssid.getBytes();
            out.write(n.bssid, 0, 6);
            out.write(ssid.length);
            out.write(ssid, 0, ssid.length);
            out.write(n.channel);
            out.write(n.rssi);
            out.write(n.auth);
            listedChannels.put(n.ssid, n.channel);
        }
        return out.toByteArray();
    }

    private int join(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        b.position(6);
        byte[] ssid = new byte[b.get() & 0xFF];
        b.get(ssid);
        byte[] key = new byte[b.get() & 0xFF];
        b.get(key);
        for (Network n : networks) {
            if (!n.ssid.equals(new String(ssid))) continue;
            if (!n.key.equals(new String(key))) return 2;
            Integer listed = listedChannels.get(n.ssid);
            if (listed != null && listed != n.channel) return 3;
            joinedSsid = n.ssid;
            joinedKey = n.key;
            mode = 1;
            pairMode = 0;
            return 0;
        }
        return 1;
    }
}
