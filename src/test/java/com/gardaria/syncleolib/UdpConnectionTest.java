package com.gardaria.syncleolib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.gardaria.stubs.Appliance;
import com.gardaria.syncleolib.commands.CmdHandshakeResponse;
import com.gardaria.syncleolib.udp.api.connection.UdpConnection;
import com.gardaria.syncleolib.udp.network.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdpConnectionTest {

    @Test
    public void handshakesAndCommandsAreAcknowledged() throws Exception {
        byte[] token = Appliance.unhex("00112233445566778899aabbccddeeff");
        Appliance appliance = new Appliance(9, Appliance.unhex("a1b2c3d4e5f6"), token, new byte[1], new byte[16]);
        appliance.fwMajor = 2;
        appliance.fwMinor = 7;
        int port = appliance.start(0);

        final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        final AtomicBoolean disconnected = new AtomicBoolean();
        UdpConnection connection = new UdpConnection(Socket.getInstance(), new InetSocketAddress("127.0.0.1", port));
        connection.setConnectionCallback(() -> disconnected.set(true));
        connection.setCommandCallback((type, data) -> {
            byte[] frame = new byte[data.length + 1];
            frame[0] = (byte) type;
            System.arraycopy(data, 0, frame, 1, data.length);
            received.add(frame);
        });

        connection.send(0, token);
        byte[] reply = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals(0, reply[0]);
        CmdHandshakeResponse handshake = new CmdHandshakeResponse();
        handshake.parseBytes(java.util.Arrays.copyOfRange(reply, 1, reply.length));
        assertEquals(2, handshake.fwMajor);
        assertEquals(7, handshake.fwMinor);
        assertArrayEquals(token, handshake.token);

        // stop-and-wait: the second command leaves only once the first is acknowledged
        connection.send(2, new byte[] {0x37, 0});
        connection.send(3, new byte[] {0x10, 0x0e, 0, 0});
        for (long end = System.currentTimeMillis() + 5000; !appliance.state.containsKey(3) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertArrayEquals(new byte[] {0x37, 0}, appliance.state.get(2));
        assertArrayEquals(new byte[] {0x10, 0x0e, 0, 0}, appliance.state.get(3));

        // a state frame on command 0xFF with data (gsv150 current temperature) is delivered
        appliance.push(0xFF, new byte[] {0, 0, 0x5c, 0x42});
        assertArrayEquals(new byte[] {-1, 0, 0, 0x5c, 0x42}, received.poll(5, TimeUnit.SECONDS));

        assertFalse(disconnected.get());
        connection.close();
        appliance.close();
    }
}
