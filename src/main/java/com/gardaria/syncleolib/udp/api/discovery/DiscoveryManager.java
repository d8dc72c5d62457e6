/*
 * Runs one DiscoveryClient per registered vendor, all on the shared Socket instance and one
 * port. It forwards each client's found and lost events to every registered UdpDiscoveryCallback.
 * addVendor starts a client for any vendor that has none yet, and close() clears the callbacks and
 * shuts every client down.
 */
package com.gardaria.syncleolib.udp.api.discovery;

import android.content.Context;

import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.model.DeviceVendor;
import com.gardaria.syncleolib.udp.network.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryManager {
    /**
     * Destination port for the discover broadcasts of every vendor.
     */
    public static int PORT = 12345;
    /**
     * Destination address of the discover broadcasts; null means the Wi-Fi network's broadcast
     * address, worked out from its DHCP info.
     */
    public static String BROADCAST_ADDRESS = null;

    private Context mContext;
    private Map<DeviceVendor, DiscoveryClient> mDiscoveryClients = new HashMap<>();
    private List<DeviceVendor> mVendors;
    private List<UdpDiscoveryCallback> mDiscoveryCallbacks = new ArrayList<>();

    /**
     * Main constructor of DiscoveryManager
     *
     * @param context need to perform devices searching
     */
    public DiscoveryManager(Context context) {
        mContext = context;
        mVendors = new ArrayList<>();
    }

    public void close() {
        // Clearing the callbacks first means that events still queued on the main thread reach no
        // one.
        mDiscoveryCallbacks.clear();

        for (DiscoveryClient discoveryClient : mDiscoveryClients.values()) {
            discoveryClient.close();
        }
        mDiscoveryClients.clear();
        mVendors = null;
    }

    public void addCallback(UdpDiscoveryCallback discoveryCallback) {
        mDiscoveryCallbacks.add(discoveryCallback);
    }

    public void removeCallback(UdpDiscoveryCallback discoveryCallback) {
        mDiscoveryCallbacks.remove(discoveryCallback);
    }

    public void addVendor(DeviceVendor vendor) {
        // Adding the same vendor twice is harmless: updateVendors skips vendors that are already
        // keys in the client map, so each vendor gets one client.
        mVendors.add(vendor);
        updateVendors();
    }

    private void updateVendors() {
        for (DeviceVendor vendor : mVendors) {
            if (mDiscoveryClients.containsKey(vendor)) {
                continue;
            }
            DiscoveryClient discoveryClient = new DiscoveryClient(mContext, Socket.getInstance(), vendor.magics, PORT);
            // The callback list is read when an event is delivered, so callbacks added later also
            // get events from clients that already exist.
            discoveryClient.setDiscoveryCallback(new UdpDiscoveryCallback() {
                @Override
                public void onDeviceFound(DiscoveredDevice discoveredDevice) {
                    // A copy, so a callback may add or remove callbacks while it is told.
                    for (UdpDiscoveryCallback callback : new ArrayList<>(mDiscoveryCallbacks)) {
                        callback.onDeviceFound(discoveredDevice);
                    }
                }

                @Override
                public void onDeviceLost(DiscoveredDevice discoveredDevice) {
                    for (UdpDiscoveryCallback callback : new ArrayList<>(mDiscoveryCallbacks)) {
                        callback.onDeviceLost(discoveredDevice);
                    }
                }
            });
            mDiscoveryClients.put(vendor, discoveryClient);
        }
    }
}
