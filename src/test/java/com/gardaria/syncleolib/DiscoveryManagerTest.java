package com.gardaria.syncleolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.gardaria.stubs.Appliance;
import com.gardaria.syncleolib.udp.api.discovery.DiscoveryManager;
import com.gardaria.syncleolib.udp.api.discovery.UdpDiscoveryCallback;
import com.gardaria.syncleolib.udp.api.discovery.model.Device;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.api.discovery.model.RecordStore;
import com.gardaria.syncleolib.udp.model.DeviceInfo;
import com.gardaria.syncleolib.udp.model.DeviceVendor;
import com.gardaria.syncleolib.udp.model.MacAddress;
import com.gardaria.syncleolib.udp.model.Magics;
import com.gardaria.syncleolib.udp.network.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    @Test
    public void aCallbackLeavingOnFoundSparesTheNextAndAnotherDeviceOnTheAddressLosesTheOldOne() throws Exception {
        Appliance appliance = new Appliance(9, Appliance.unhex("a1b2c3d4e5f6"), new byte[16], DISCOVER, IAMHERE);
        int port = appliance.start(0);
        DiscoveryManager.PORT = port;
        DiscoveryManager.BROADCAST_ADDRESS = "127.0.0.1";

        final List<DiscoveredDevice> found = new ArrayList<>();
        final List<DiscoveredDevice> lost = new ArrayList<>();
        final DiscoveryManager manager = new DiscoveryManager(RuntimeEnvironment.getApplication());
        manager.addCallback(new UdpDiscoveryCallback() {
            @Override
            public void onDeviceFound(DiscoveredDevice device) {
                manager.removeCallback(this);
            }

            @Override
            public void onDeviceLost(DiscoveredDevice device) {
            }
        });
        manager.addCallback(new UdpDiscoveryCallback() {
            @Override
            public void onDeviceFound(DiscoveredDevice device) {
                found.add(device);
            }

            @Override
            public void onDeviceLost(DiscoveredDevice device) {
                lost.add(device);
            }
        });
        manager.addVendor(new DeviceVendor("test", new Magics(DISCOVER, IAMHERE), "127.0.0.1", "test"));
        idleUntil(found, 1);
        // another appliance now answers from the same address
        appliance.chipId = 2;
        idleUntil(lost, 1);
        manager.close();
        appliance.close();
        DiscoveryManager.PORT = 12345;

        assertEquals(1, found.get(0).chipId);
        assertEquals(1, lost.size());
        assertEquals(1, lost.get(0).chipId);
    }

    @Test
    public void discoveryGoesOnAfterARoundFails() throws Exception {
        // a client with no socket fails each send; its records must still age
        Class<?> type = Class.forName("com.gardaria.syncleolib.udp.api.discovery.DiscoveryClient");
        Constructor<?> create = type.getDeclaredConstructor(Context.class, Socket.class, Magics.class, int.class);
        create.setAccessible(true);
        DiscoveryManager.BROADCAST_ADDRESS = "127.0.0.1";
        Object client = create.newInstance(RuntimeEnvironment.getApplication(), null, new Magics(DISCOVER, IAMHERE), 1);
        final List<DiscoveredDevice> lost = new ArrayList<>();
        Method setCallback = type.getDeclaredMethod("setDiscoveryCallback", UdpDiscoveryCallback.class);
        setCallback.setAccessible(true);
        setCallback.invoke(client, new UdpDiscoveryCallback() {
            @Override
            public void onDeviceFound(DiscoveredDevice device) {
            }

            @Override
            public void onDeviceLost(DiscoveredDevice device) {
                lost.add(device);
            }
        });
        Thread.sleep(300);
        RecordStore rec = new RecordStore();
        rec.device = new Device();
        rec.device.addr = new InetSocketAddress("127.0.0.1", 1);
        rec.device.info = new DeviceInfo(9, 1, new MacAddress("a1b2c3d4e5f6"));
        rec.stablerecv = 1;
        Field devices = type.getDeclaredField("mDevices");
        devices.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<RecordStore> records = (List<RecordStore>) devices.get(client);
        synchronized (records) {
            records.add(rec);
        }
        idleUntil(lost, 1);
        Method close = type.getDeclaredMethod("close");
        close.setAccessible(true);
        close.invoke(client);

        assertEquals(1, lost.size());
    }

    @Test
    public void devicesAreEqualAndHashAlikeByMacAndType() {
        DiscoveredDevice a = new DiscoveredDevice(9);
        DiscoveredDevice b = new DiscoveredDevice(9);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new DiscoveredDevice(10));

        DiscoveredDevice c = new DiscoveredDevice(9);
        c.macAddress = new MacAddress("a1b2c3d4e5f6");
        DiscoveredDevice d = new DiscoveredDevice(9);
        d.macAddress = new MacAddress("a1b2c3d4e5f6");
        d.pairMode = 1;
        d.isOnline = true;
        d.address = new InetSocketAddress("127.0.0.1", 12345);
        assertNotEquals(a, c);
        Set<DiscoveredDevice> set = new HashSet<>(Arrays.asList(c));
        assertTrue(set.contains(d));
    }

    /** Runs the main looper until the list holds n events, for at most 8 s. */
    private static void idleUntil(List<?> events, int n) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; events.size() < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
