package com.gardaria.syncleolib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.gardaria.stubs.Appliance;
import com.gardaria.syncleolib.udp.api.discovery.DiscoveryManager;
import com.gardaria.syncleolib.udp.api.discovery.UdpDiscoveryCallback;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.model.DeviceVendor;
import com.gardaria.syncleolib.udp.model.Magics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoveryManagerTest {
    private static final byte[] DISCOVER = "test-discover".getBytes();
    private static final byte[] IAMHERE = "test-iamhere-16b".getBytes();

    @Test
    public void findsApplianceAnsweringOnLoopback() throws Exception {
        Appliance appliance = new Appliance(9, Appliance.unhex("a1b2c3d4e5f6"), new byte[16], DISCOVER, IAMHERE);
        appliance.pairMode = 1;
        int port = appliance.start(0);
        DiscoveryManager.PORT = port;
        DiscoveryManager.BROADCAST_ADDRESS = "127.0.0.1";

        final List<DiscoveredDevice> found = new ArrayList<>();
        DiscoveryManager manager = new DiscoveryManager(RuntimeEnvironment.getApplication());
        manager.addCallback(new UdpDiscoveryCallback() {
            @Override
            public void onDeviceFound(DiscoveredDevice device) {
                found.add(device);
            }

            @Override
            public void onDeviceLost(DiscoveredDevice device) {
            }
        });
        manager.addVendor(new DeviceVendor("test", new Magics(DISCOVER, IAMHERE), "127.0.0.1", "test"));
        for (long end = System.currentTimeMillis() + 5000; found.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.close();
        appliance.close();
        DiscoveryManager.PORT = 12345;

        assertEquals(1, found.size());
        DiscoveredDevice device = found.get(0);
        assertEquals("a1b2c3d4e5f6", device.getMac());
        assertEquals(9, device.getDeviceType());
        assertEquals(1, device.pairMode);
        assertEquals(port, device.address.getPort());
    }
}
