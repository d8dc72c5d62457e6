/*
 * Finds devices on the local network by broadcasting a vendor-specific discover message over a
 * shared socket and tracking the devices that answer. A single background thread runs a loop about
 * once a second: it ages each known record and then sends the broadcast. The socket callback
 * parses 29-byte replies, checks their magic and creates or updates RecordStore entries. Found and
 * lost events are always posted to the main thread, and the callback is checked again there, so
 * clearing it in close() stops events that were already queued. The worker thread, the socket
 * callback and the main thread all share mDevices, and each holds its lock while it reads or
 * changes the records.
 */
package com.gardaria.syncleolib.udp.api.discovery;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.gardaria.syncleolib.udp.api.discovery.model.Device;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoverPayload;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.api.discovery.model.RecordStore;
import com.gardaria.syncleolib.udp.model.DeviceInfo;
import com.gardaria.syncleolib.udp.model.Magics;
import com.gardaria.syncleolib.udp.network.Socket;
import com.gardaria.syncleolib.udp.network.SocketCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DiscoveryClient {
    private static final String TAG = DiscoveryClient.class.getSimpleName();

    private ExecutorService mExecutorService;
    private Context mContext;
    @Nullable private Handler mMainHandler;
    private int mPort;
    private Magics mMagics;
    private Socket mSocket;
    private int mInterval;
    @Nullable private UdpDiscoveryCallback mDiscoveryCallback;
    /**
     * Known devices, keyed by sender address. stablerecv counts replies, capped at 5. lastrecv
     * marks a reply that arrived since the last aging pass.
     */
    private List<RecordStore> mDevices;

    DiscoveryClient(Context context, Socket socket, Magics magics, int port) {
        Log.i(TAG, "DiscoverClient created");
        mContext = context;
        // Posted runnables run on the main looper, so callers receive every event on the UI
        // thread.
        mMainHandler = new Handler(mContext.getMainLooper());
        mMagics = magics;
        mDevices = Collections.synchronizedList(new ArrayList<RecordStore>());
        mSocket = socket;
        // Milliseconds between rounds; each round is one aging pass plus one broadcast.
        mInterval = 1000;
        mPort = port;

        if (mSocket != null) {
            // Every datagram the shared socket receives comes here; handleDiscover drops anything
            // that isn't this vendor's reply.
            mSocket.addCallback(mSocketCallback);
        }

        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Discover thread runned");

                // shutdown() does not interrupt the sleep, so after close() the loop ends once the
                // current round finishes.
                do {
                    // A failing round (a runtime exception) is logged and the next round runs, so
                    // discovery does not stop for good.
                    try {
                        synchronized (mDevices) {
                            for (int i = 0; i < mDevices.size(); i++) {
                                final RecordStore rec = mDevices.get(i);
                                // A record that replied since the last pass only has its flag
                                // cleared; a silent record loses one point. Example: with
                                // stablerecv at 5, five silent passes count it down 4, 3, 2, 1, 0,
                                // and at 0 the loss is posted.
                                if (rec.lastrecv) {
                                    rec.lastrecv = false;
                                    continue;
                                }
                                rec.stablerecv--;

                                // Only an exact 0 posts a loss. The record is removed later on the
                                // main thread, so if another pass runs first it drives the count
                                // below 0 and posts nothing more.
                                if ((rec.stablerecv == 0) && (mMainHandler != null)) {
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDiscoveryCallback != null) {
                                                // remove by record, positions may have
                                                // shifted meanwhile
                                                if (mDevices.remove(rec)) {
                                                    // remove returns false if the record is
                                                    // already gone, so each record is
                                                    // reported lost at most once.
                                                    DiscoveredDevice discoveredDevice = new DiscoveredDevice(rec);
                                                    discoveredDevice.isLocal = true;
                                                    mDiscoveryCallback.onDeviceLost(discoveredDevice);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        // Worked out again each round, so the broadcast follows changes to the
                        // Wi-Fi network.
                        InetAddress broadcast = null;
                        try {
                            broadcast = getBroadcastAddress();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (broadcast != null) {
                            InetSocketAddress addr = new InetSocketAddress(broadcast, mPort);
                            mSocket.send(addr, mMagics.discover);
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Discover round failed", e);
                    }

                    // An interrupt is only logged and the loop keeps running.
                    try {
                        Thread.sleep(mInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Thread error: " + e);
                    }
                } while (!mExecutorService.isShutdown());
            }
        });
    }

    /**
     * The callback is cleared first, so runnables already queued on the main thread find null and
     * deliver nothing.
     */
    public void close() {
        mDiscoveryCallback = null;
        if (mSocket != null) {
            mSocket.removeCallback(mSocketCallback);
        }
        mExecutorService.shutdown();
    }

    /**
     * Set discovery callback
     * @param discoveryCallback discovering callback to set
     */
    void setDiscoveryCallback(UdpDiscoveryCallback discoveryCallback) {
        mDiscoveryCallback = discoveryCallback;
    }

    private SocketCallback mSocketCallback = new SocketCallback() {
        @Override
        public void onReceive(byte[] buf, InetSocketAddress addr) {
            handleDiscover(buf, addr);
        }
    };

    private void handleDiscover(byte[] buf, InetSocketAddress addr) {
        // Only 29-byte datagrams are considered; all other traffic on the shared socket is dropped
        // without a log.
        if (buf.length != 29) {
            return;
        }
        DiscoverPayload discoverPayload = null;
        // A parse failure is printed and the datagram ignored.
        try {
            discoverPayload = new DiscoverPayload(buf);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (discoverPayload == null) {
            return;
        }
        // Matching this vendor's iamhere magic means each vendor's client tracks only its own
        // devices, even though they share one socket.
        if (!Arrays.equals(mMagics.iamhere, discoverPayload.iamhere)) {
            return;
        }
        synchronized (mDevices) {
            handleDevice(addr, new DeviceInfo(discoverPayload.device_type, discoverPayload.chip_id, discoverPayload.mac), discoverPayload.pairmode);
        }
    }

    /**
     * Records are matched by the full sender address, IP and port. The method either refreshes a
     * record and returns, or adds a new record.
     */
    private void handleDevice(InetSocketAddress addr, DeviceInfo info, byte pairing) {
        boolean updateDevice = false;

        for (int i = 0; i < mDevices.size(); i++) {
            final RecordStore rec = mDevices.get(i);
            if (rec.device.addr.equals(addr)){
                // The cap of 5 limits how long a silent device is kept: at most five passes, about
                // 5 seconds.
                if (rec.stablerecv < 5) { //avoid overflow
                    rec.stablerecv++;
                }

                rec.lastrecv = true;
                // A different device now answers from the same address (its MAC, type or chip id
                // changed). The old identity is reported lost, and the record is reused with the
                // new info and a count of 1.
                if ((!rec.device.info.mac.equals(info.mac)) || (rec.device.info.device_type != info.device_type) || (rec.device.info.chip_id != info.chip_id)) {

                    if (mMainHandler != null) {
                        // Built now, before the record takes the new info, so the loss names the
                        // old device.
                        final DiscoveredDevice discoveredDevice = new DiscoveredDevice(rec);
                        discoveredDevice.isLocal = true;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mDiscoveryCallback != null) {
                                    mDiscoveryCallback.onDeviceLost(discoveredDevice);
                                }
                            }
                        });
                    }
                    rec.device.info = info;
                    rec.stablerecv = 1;
                    updateDevice = true;
                }

                // A change of pairing mode alone also counts as an update.
                if (rec.device.pairing != pairing) {
                    rec.device.pairing= pairing;
                    updateDevice = true;
                }

                // Only one found event is posted per reply, even when both the identity and the
                // pairing mode changed.
                if (updateDevice) {
                    if (mMainHandler != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mDiscoveryCallback != null) {
                                    DiscoveredDevice discoveredDevice = new DiscoveredDevice(rec);
                                    discoveredDevice.isLocal = true;
                                    mDiscoveryCallback.onDeviceFound(discoveredDevice);
                                }
                            }
                        });
                    }
                }

                return;
            }
        }

        // A new address starts at stablerecv 1 with lastrecv set. The next pass clears the flag,
        // and the pass after that, if silent, brings the count to 0 and reports the device lost.
        final RecordStore rec = new RecordStore();
        rec.device = new Device();
        rec.device.addr = addr;
        rec.device.info = info;
        rec.device.pairing = pairing;
        rec.stablerecv = 1;
        rec.lastrecv = true;

        mDevices.add(rec);
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDiscoveryCallback != null) {
                        DiscoveredDevice discoveredDevice = new DiscoveredDevice(rec);
                        discoveredDevice.isLocal = true;
                        mDiscoveryCallback.onDeviceFound(discoveredDevice);
                    }
                }
            });
        }
    }

    /**
     * Returns the last non-loopback address on an interface whose display name contains wlan0,
     * eth0 or ap0. Later matches overwrite earlier ones, so the result depends on enumeration
     * order.
     */
    @Nullable
    private InetAddress getIpAddress() {
        InetAddress myAddr = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface senIf = en.nextElement();
                for (Enumeration<InetAddress> enumIps = senIf.getInetAddresses(); enumIps.hasMoreElements();) {
                    InetAddress inetAddress = enumIps.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if ((senIf.getDisplayName().contains("wlan0")) || (senIf.getDisplayName().contains("eth0")) || (senIf.getDisplayName().contains("ap0"))) {
                            myAddr = inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return myAddr;
    }

    /**
     * Returns the broadcast of the last address listed for that interface; IPv6 addresses have no
     * broadcast, so that entry gives null.
     */
    @Nullable
    private InetAddress getBroadcast(InetAddress addr) {
        if (addr == null)
            return null;

        try {
            NetworkInterface senIf = NetworkInterface.getByInetAddress(addr);
            if (senIf != null) {
                InetAddress result = null;
                for (InterfaceAddress interfaceAddress : senIf.getInterfaceAddresses()) {
                    result = interfaceAddress.getBroadcast();
                }
                return result;
            }
        } catch (SocketException e) {
            e.printStackTrace();
            Log.e(TAG, "getBroadcast" + e.getMessage());
        }
        return null;
    }

    @Nullable
    private InetAddress getBroadcastAddress() throws IOException {
        if (DiscoveryManager.BROADCAST_ADDRESS != null)
            return InetAddress.getByName(DiscoveryManager.BROADCAST_ADDRESS);
        if (mContext == null)
            return null;

        // The broadcast comes from the Wi-Fi DHCP info rather than from the interface list.
        WifiManager wifiService = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiService.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The lowest byte of the int is taken as the first octet, so the bytes come out in address
        // order.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
}
