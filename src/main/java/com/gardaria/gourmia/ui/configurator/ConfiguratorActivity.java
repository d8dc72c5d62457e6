/*
 * Lists appliances found on the local network and pairs the one the user taps, then optionally
 * sends it the home Wi-Fi credentials. Each onResume starts UDP discovery, a Matrix local lookup
 * and a Wi-Fi connectivity watch, and onPause tears all of them down again. A tap leads to manual
 * pairing, or to automatic pairing that first joins the device hotspot with a timeout. In both
 * cases a background thread waits for the device to report pair mode 1 and then sends a handshake
 * over a UdpConnection. The handshake reply either finishes the activity or opens the Wi-Fi
 * dialog, whose list and set-Wi-Fi replies go to handleCommands. Pairing intent is kept in
 * ApplicationSettings so the flow can resume after the user visits the system Wi-Fi settings.
 */
package com.gardaria.gourmia.ui.configurator;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.local.LocalDevice;
import galbetia.matrix.local.MatrixLocal;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ConnectivityPredicate;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AnalyticsApi;
import com.gardaria.gourmia.api.ApplicationSettings;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.DeviceType;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.configurator.adapter.DevicesAdapter;
import com.gardaria.gourmia.ui.configurator.dialog.ConnectionDialogFragment;
import com.gardaria.gourmia.ui.configurator.dialog.PairDoneFragment;
import com.gardaria.gourmia.ui.configurator.dialog.PairInstructionDialogFragment;
import com.gardaria.gourmia.ui.configurator.dialog.PairingDialogFragment;
import com.gardaria.gourmia.ui.configurator.dialog.TroubleshootingDialogFragment;
import com.gardaria.gourmia.ui.dialog.SetWifiDialogFragment;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.QrScannerActivity;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.syncleolib.commands.AccessPoint;
import com.gardaria.syncleolib.commands.CmdHandshakeResponse;
import com.gardaria.syncleolib.commands.CmdListWifiResponse;
import com.gardaria.syncleolib.commands.CmdSetWifi;
import com.gardaria.syncleolib.commands.CmdSetWifiResponse;
import com.gardaria.syncleolib.commands.CmdTimesync;
import com.gardaria.syncleolib.udp.UdpCommandCallback;
import com.gardaria.syncleolib.udp.api.connection.UdpConnection;
import com.gardaria.syncleolib.udp.api.discovery.DiscoveryManager;
import com.gardaria.syncleolib.udp.api.discovery.UdpDiscoveryCallback;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.model.DeviceToken;
import com.gardaria.syncleolib.udp.model.MacAddress;
import com.gardaria.syncleolib.udp.network.Socket;
import com.gardaria.syncleolib.utils.ByteUtils;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.gardaria.wificonnectivitylib.WifiConnectivityApi;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements DeviceWifiListener so the Wi-Fi dialog can call onListWifiRequest and onSaveWifi.
 * Implements PermissionCallbacks so the location permission result picks automatic or manual
 * pairing.
 */
public class ConfiguratorActivity extends AppCompatActivity implements
        DeviceWifiListener, EasyPermissions.PermissionCallbacks {
    private static final String TAG = ConfiguratorActivity.class.getSimpleName();
    /**
     * Milliseconds that startAutomaticPairing waits for the phone to join the device hotspot
     * before it falls back to goToWifiSettings.
     */
    public static final int TIMEOUT = 10_000;

    /**
     * Phone id from the SDK, written as custom data on the paired device record in
     * handleHandshake.
     */
    private String mTargetId;
    /**
     * Record built by the pair thread and completed in handleHandshake. It is saved there for mode
     * 1, and in wifiSetError on success for mode 0.
     */
    private UserDevice mUserDevice;
    /**
     * Set by onSaveWifi; the success branch of wifiSetError reads its SSID and key.
     */
    private AccessPoint mSelectedAccessPoint;
    /**
     * Loop flag of the pair thread; the thread sets it itself and clears it after sending the
     * handshake.
     */
    private boolean isWaitPair = false;
    /**
     * True from startAutomaticPairing until the timeout fires or onPause runs; the connectivity
     * subscriber does nothing while it is false.
     */
    private boolean monitorConnectionToAp = false;
    /**
     * Set once the phone is on the device hotspot. The next discovery of a device with the
     * selected type then becomes the selection and starts manual pairing.
     */
    private boolean pairToDevice = false;
    /**
     * Only one message dialog exists at a time; showMessage dismisses the previous one.
     */
    private AlertDialog mMessageDialog;
    private AnalyticsApi mAnalyticsApiClient;

    /**
     * Connection to the device being paired. It is non-null from the moment the handshake is sent,
     * and onDeviceFound checks this to avoid restarting the pairing.
     */
    @Nullable
    private UdpConnection mUdpConnection;
    /**
     * Background poll started by createPairThread and stopped by closePairThread.
     */
    private Thread mPairThread;
    private DiscoveryManager mDiscoveryManager;
    private DevicesAdapter mNewDevicesAdapter;
    /**
     * Device the user picked, or one rebuilt from ApplicationSettings in onResume. It is cleared
     * in onStop, on back press over the instruction dialog, and when that dialog returns a result
     * other than 1.
     */
    @Nullable
    private DiscoveredDevice mSelectedDevice;
    /**
     * Connectivity subscription created in onResume and unsubscribed in onPause.
     */
    private Subscription mNetworkSubscription;

    /**
     * Main-looper handler created for each automatic pairing; removeCallbacksAndMessages(null)
     * cancels the pending timeout wherever pairing moves on.
     */
    private Handler mTimeOutTimer;

    private SetWifiDialogFragment mWifiDialogFragment;
    private PairingDialogFragment mPairDialogFragment;
    private ConnectionDialogFragment mConnectionDialogFragment;
    private PairInstructionDialogFragment mPairInstructionDialogFragment;

    /**
     * Request code passed with the location permission request.
     */
    private final static int RC_LOCATION = 123;

    /**
     * Both permissions must be held for a tap in the all-devices section to take the automatic
     * path.
     */
    private final static String[] LOCATIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The granted and denied callbacks both ignore requestCode; either result continues
        // pairing with the current selection.
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
        startAutomaticPairing();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Without location permission the flow falls back to manual pairing instead of joining the
        // hotspot.
        startManualPairing();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which in turn calls onPermissionsGranted or
        // onPermissionsDenied above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only sets up the toolbar and the grid; discovery starts in onResume, so the list fills
        // once the activity is resumed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configurator);
        // Records a device-add screen view and keeps the phone id for later use in
        // handleHandshake.
        mAnalyticsApiClient = AnalyticsApi.INSTANCE;
        mAnalyticsApiClient.track(AnalyticsApi.ScreenType.DeviceAdd, new HashMap<String, Object>());
        mTargetId = SyncleoSDK.getInstance().getPhoneId();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_add_device));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_configurator);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Starts a zxing scan in QrScannerActivity limited to QR formats; the scanned text
                // comes back through onActivityResult.
                if (item.getItemId() == R.id.action_qr_scan) {
                    IntentIntegrator integrator = new IntentIntegrator(ConfiguratorActivity.this);
                    integrator.setCaptureActivity(QrScannerActivity.class);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                    integrator.setPrompt(getString(R.string.scan_qr_code));
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                    return true;
                }
                if (item.getItemId() == R.id.action_troubleshooting) {
                    TroubleshootingDialogFragment.Companion.newInstance()
                            .show(getSupportFragmentManager(), TroubleshootingDialogFragment.class.getSimpleName());
                    return true;
                }
                return false;
            }
        });

        RecyclerView recyclerView = findViewById(R.id.new_devices_grid);
        mNewDevicesAdapter = new DevicesAdapter(this);
        recyclerView.setHasFixedSize(true);

        // Two-column grid where the span lookup gives headers both columns and devices one.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // section headers span the whole row
                return mNewDevicesAdapter.getSectionItemViewType(position) == 0
                        ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(mNewDevicesAdapter);
        mNewDevicesAdapter.setClickListener(new DevicesAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int section, DiscoveredDevice device) {
                // Taps on devices whose isShopping is false are ignored and leave the selection
                // unchanged.
                if (!device.isShopping)
                    return;
                mSelectedDevice = device;
                // In the new-devices section, GSV150 units go to AbleConfiguratorActivity and
                // every other type goes straight to manual pairing without a permission check.
                if (section == DevicesAdapter.SECTION_NEW_DEVICES) {
                    if (device.deviceType == DeviceType.SOUSVIDE_GSV150) {
                        Intent intent = new Intent(ConfiguratorActivity.this, AbleConfiguratorActivity.class);
                        startActivity(intent);
                    } else {
                        startManualPairing();
                    }
                } else if (section == DevicesAdapter.SECTION_ALL_DEVICES) {
                    // In the all-devices section, automatic pairing needs the location
                    // permissions. Otherwise an explanation dialog asks for them, and the answer
                    // arrives in onPermissionsGranted or onPermissionsDenied.
                    if (device.deviceType == DeviceType.SOUSVIDE_GSV150) {
                        Intent intent = new Intent(ConfiguratorActivity.this, AbleConfiguratorActivity.class);
                        startActivity(intent);
                    } else if (EasyPermissions.hasPermissions(ConfiguratorActivity.this, LOCATIONS)) {
                        Log.i(TAG, "hasPermissions");
                        startAutomaticPairing();
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(ConfiguratorActivity.this)
                                .setTitle(R.string.permissions_request)
                                .setMessage(R.string.permissions_request_text)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EasyPermissions.requestPermissions(ConfiguratorActivity.this, getString(R.string.permissions_request_text), RC_LOCATION, LOCATIONS);
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The pair thread and the connection are stopped before deciding whether back closes the
        // activity.
        closePairThread();
        if (mUdpConnection != null) {
            mUdpConnection.close();
            mUdpConnection = null;
        }
        // While the instruction dialog is visible, back only closes it and drops the selection, so
        // the user stays on the list.
        if (mPairInstructionDialogFragment != null && mPairInstructionDialogFragment.isVisible()) {
            mPairInstructionDialogFragment.dismiss();
            mSelectedDevice = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // Everything started in onResume or during pairing is stopped here and recreated on the
        // next onResume. ApplicationSettings and mSelectedDevice survive, so returning from the
        // system Wi-Fi settings can resume the flow.
        super.onPause();
        // Cancels a pending automatic-pairing timeout so goToWifiSettings does not fire while the
        // activity is paused.
        if (mTimeOutTimer != null)
            mTimeOutTimer.removeCallbacksAndMessages(null);
        hideConnectionDialog();
        hidePairDialog();
        hidePairInstructionDialog();
        hideWifiListDialog();
        closePairThread();
        if (mDiscoveryManager != null) {
            mDiscoveryManager.close();
            mDiscoveryManager = null;
        }
        if (mUdpConnection != null) {
            mUdpConnection.close();
            mUdpConnection = null;
        }
        monitorConnectionToAp = false;
        if (mNetworkSubscription != null && !mNetworkSubscription.isUnsubscribed()) {
            mNetworkSubscription.unsubscribe();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the selection here means a return from another screen only resumes pairing
        // through the state saved in ApplicationSettings.
        mSelectedDevice = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Emits each time the phone reaches a connected Wi-Fi network, delivered on the main
        // thread. Only automatic pairing reacts to it.
        mNetworkSubscription = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .filter(ConnectivityPredicate.hasState(NetworkInfo.State.CONNECTED))
                .filter(ConnectivityPredicate.hasType(ConnectivityManager.TYPE_WIFI))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Connectivity>() {
                    @Override
                    public void call(Connectivity connectivity) {
                        if (monitorConnectionToAp && mSelectedDevice != null) {
                            // The current SSID, with quotes stripped, is compared to the model
                            // name, which startAutomaticPairing uses as the hotspot name. A match
                            // lets the next discovery start pairing; any other network shows the
                            // manual Wi-Fi instructions.
                            String ssid = WifiConnectivityApi.INSTANCE.getCurrentWifi().replace("\"", "");
                            String model = DeviceUtils.getDeviceModelByType(mSelectedDevice.deviceType);
                            if (ssid.equals(model)) {
                                pairToDevice = true;
                            } else {
                                goToWifiSettings();
                            }
                        }
                    }
                });

        // Resumes the flow saved by goToWifiSettings when the user returns on the named hotspot.
        // On any other network the saved state is cleared.
        if (ApplicationSettings.INSTANCE.getPairToDevice()) {
            String connectToAP = ApplicationSettings.INSTANCE.getConnectToAP();
            String ssid = WifiConnectivityApi.INSTANCE.getCurrentWifi().replace("\"", "");
            if (ssid.equals(connectToAP)) {
                int pairToDeviceType = ApplicationSettings.INSTANCE.getPairToDeviceType();
                // If the adapter already has a device of that type, pairing starts at once.
                // Otherwise a placeholder holding only the type is selected and pairToDevice waits
                // for discovery.
                mSelectedDevice = mNewDevicesAdapter.getDiscoveredDeviceByType(pairToDeviceType);
                if (mSelectedDevice == null) {
                    mSelectedDevice = new DiscoveredDevice(pairToDeviceType);
                    pairToDevice = true;
                } else {
                    startManualPairing();
                }
            } else {
                ApplicationSettings.INSTANCE.setPairToDevice(false);
                ApplicationSettings.INSTANCE.setConnectToAP("");
                ApplicationSettings.INSTANCE.setPairToDeviceType(0);
            }
        }

        // A new discovery manager for the configured Gourmia vendor is built on every resume,
        // because onPause closes and drops the old one.
        mDiscoveryManager = new DiscoveryManager(this);
        mDiscoveryManager.addVendor(Config.INSTANCE.getGormiaVendor());
        mDiscoveryManager.addCallback(new UdpDiscoveryCallback() {
            @Override
            public void onDeviceFound(DiscoveredDevice device) {
                // once the handshake is sent (mUdpConnection set), a later report of the device
                // must not start the pairing over
                if (mSelectedDevice != null && mUdpConnection == null && device.getMac().equalsIgnoreCase(mSelectedDevice.getMac())) {
                    // Restarting the poll makes sure a thread is waiting again for this MAC even
                    // if an earlier one ended. The thread polls every 10 ms, so it sees the entry
                    // updated just below.
                    closePairThread();
                    createPairThread();
                }

                // Only types listed by DeviceUtils.getSupportedDevices reach the list. The
                // pair-thread restart above runs before this check and so applies to any type.
                boolean isValidDevice = false;
                for (DiscoveredDevice d : DeviceUtils.getSupportedDevices()) {
                    if (device.getDeviceType() == d.getDeviceType()) {
                        isValidDevice = true;
                    }
                }
                if (!isValidDevice)
                    return;

                Log.i(TAG, "Device found " + device.macAddress.asHex());
                // Removing and then adding again replaces a stale entry, so the pairMode read by
                // the pair thread is current. Devices already stored in the database under this
                // MAC are removed but not added back.
                if (mNewDevicesAdapter.getDiscoveredDevice(device.macAddress.asHex()) != null) {
                    mNewDevicesAdapter.removeDevice(device);
                }

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ConfiguratorActivity.this);
                UserDevice userDevice = databaseHelper.getUserDevice(device.macAddress.asHex());

                if (userDevice == null) {
                    mNewDevicesAdapter.addDevice(device);
                }
                // Completes the hotspot flow by matching on type, because the selection may be a
                // placeholder built from a type alone. The found device replaces it, the timeout
                // is cancelled and manual pairing begins.
                if (pairToDevice && mSelectedDevice != null
                        && device.deviceType == mSelectedDevice.deviceType) {
                    pairToDevice = false;
                    mSelectedDevice = device;
                    if (mTimeOutTimer != null) {
                        mTimeOutTimer.removeCallbacksAndMessages(null);
                    }
                    startManualPairing();
                    hideConnectionDialog();
                }
            }

            @Override
            public void onDeviceLost(DiscoveredDevice device) {
                Log.i(TAG, "Device lost: " + device.macAddress.asHex());
                // Only the loss of the selected device closes the Wi-Fi and connection dialogs and
                // shows a toast, which is posted through runOnUiThread. Any lost device is removed
                // from the list.
                if (mSelectedDevice != null && mSelectedDevice.getMac().equalsIgnoreCase(device.getMac())) {
                    hideWifiListDialog();
                    hideConnectionDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConfiguratorActivity.this, "Wi-Fi connection is lost", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (mNewDevicesAdapter.getDiscoveredDevice(device.macAddress.asHex()) != null) {
                    mNewDevicesAdapter.removeDevice(device);
                }
            }
        });

        // Adds Matrix local devices as GSV150 entries when their lowercased physicalDeviceId is
        // not yet stored. The adapter is updated on the main looper, and an error leaves the list
        // unchanged.
        MatrixLocal.localDeviceManager().findDevice(new MatrixCallback<List<LocalDevice>>() {
            @Override
            public void success(final List<LocalDevice> localDevices) {
                if (localDevices.size() > 0) {
                    Log.i(TAG, localDevices.get(0).physicalDeviceId);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (LocalDevice device : localDevices) {
                                UserDevice userDevice = DatabaseHelper.getInstance(ConfiguratorActivity.this)
                                        .getUserDevice(device.physicalDeviceId.toLowerCase());
                                if (userDevice == null) {
                                    DiscoveredDevice discoveredDevice = new DiscoveredDevice();
                                    discoveredDevice.deviceType = DeviceType.SOUSVIDE_GSV150;
                                    discoveredDevice.macAddress = new MacAddress(device.physicalDeviceId);
                                    mNewDevicesAdapter.addDevice(discoveredDevice);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void error(MatrixError error) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from the scanner; those go to
        // super at the end.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                // Expects a URI with authority device-share, a path of vendor/type/mac and a hex
                // token query parameter. A missing token, path or authority returns without any
                // change.
                Uri url = Uri.parse(result.getContents());
                Log.i(TAG, "url=" + url);
                String authority = url.getAuthority();
                String path = url.getPath();
                String token = url.getQueryParameter("token");

                if (token == null)
                    return;
                if (path == null)
                    return;
                if (authority == null)
                    return;

                if (authority.equals("device-share")) {
                    // For the path "/gourmia/12/x", the leading slash is dropped and the split
                    // gives ["gourmia","12","x"], so the vendor is gourmia, the type 12 and the
                    // MAC x. Fewer than three segments, or a type that is not a number, ends here.
                    String[] deviceData = path.replaceFirst("/", "").split("/");
                    if (deviceData.length < 3)
                        return;
                    int deviceType;
                    try {
                        deviceType = Integer.parseInt(deviceData[1]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    UserDevice userDevice = new UserDevice();

                    String vendor = deviceData[0];
                    // "gourmia" in any letter case becomes the configured vendor name; any other
                    // vendor string is stored as given.
                    if (vendor.equalsIgnoreCase("gourmia")) {
                        vendor = Config.INSTANCE.getGormiaVendor().name;
                    }
                    userDevice.setDeviceVendor(vendor);
                    userDevice.setTitle(DeviceUtils.getDeviceModelByType(deviceType));
                    userDevice.setDeviceType(deviceType);
                    userDevice.setMac(deviceData[2]);
                    userDevice.setToken(ByteUtils.hexToBytes(token));
                    userDevice.setLastModified(new Date());

                    // A shared device is saved and synced directly, without a UDP handshake, and
                    // the activity closes with RESULT_OK.
                    DatabaseHelper.getInstance(this).addUserDevice(userDevice);
                    DeviceManager.getInstance(this).syncDevices();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Cancels the timeout and tells the user the hotspot name and default password. Nothing is
     * shown without a selection.
     */
    private void goToWifiSettings() {
        if (mTimeOutTimer != null)
            mTimeOutTimer.removeCallbacksAndMessages(null);
        if (mSelectedDevice != null) {
            final String ap = DeviceUtils.getDeviceModelByType(mSelectedDevice.deviceType);
            String message = "Please go to wifi settings and connect to device hotspot named \"" + ap + "\" with password \"" + Config.INSTANCE.getDefaultPassword() + "\".";
            showMessage("", message, new OnMessageCallback() {
                @Override
                public void onOkClicked() {
                    // Pressing OK stores the hotspot name and device type, so onResume can pick
                    // the flow up after the user comes back from the settings.
                    if (mSelectedDevice != null) {
                        ApplicationSettings.INSTANCE.setPairToDevice(true);
                        ApplicationSettings.INSTANCE.setConnectToAP(ap);
                        ApplicationSettings.INSTANCE.setPairToDeviceType(mSelectedDevice.deviceType);
                    }
                    hideConnectionDialog();
                }
            });
        }
    }

    private void startManualPairing() {
        // The instruction dialog and the analytics event need a selection. The pair thread starts
        // either way; with no selection it keeps sleeping until it is interrupted.
        if (mSelectedDevice != null) {
            showPairInstructionDialog(mSelectedDevice.deviceType);
            HashMap<String, Object> analyticsData = new HashMap<>();
            analyticsData.put("vendor", "gourmia");
            analyticsData.put("type", mSelectedDevice.deviceType);
            mAnalyticsApiClient.track(AnalyticsApi.ScreenType.DevicePair, analyticsData);
        }
        createPairThread();
    }

    private void createPairThread() {
        // Ensures at most one poll runs at a time before a new one starts.
        closePairThread();
        try {
            mPairThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isWaitPair = true;

                    // The loop ends when closePairThread interrupts it, when it sends a handshake
                    // and clears the flag, or on an exception.
                    while (!Thread.currentThread().isInterrupted() && isWaitPair) {
                        try {
                            DiscoveredDevice discoveredDevice = null;
                            if (mSelectedDevice != null) {
                                // Looks up the adapter entry by the selected MAC each round, so
                                // updates from onDeviceFound are seen. A placeholder selection
                                // with no discovered entry keeps the loop waiting.
                                discoveredDevice = mNewDevicesAdapter.getDiscoveredDevice(mSelectedDevice.macAddress.asHex());
                            }

                            if (discoveredDevice != null && discoveredDevice.pairMode == 1) {
                                Log.i(TAG, discoveredDevice.toString());
                                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ConfiguratorActivity.this);
                                // A stored record keeps its token for the handshake; a new record
                                // starts with a 16-byte zero token.
                                mUserDevice = databaseHelper.getUserDevice(discoveredDevice.macAddress.asHex());
                                if (mUserDevice == null) {
                                    mUserDevice = new UserDevice(discoveredDevice.macAddress.asHex(), new byte[16], discoveredDevice.deviceType);
                                }

                                List<UserDevice> sameTypeDevices = databaseHelper.getAllUserDevicesByType(discoveredDevice.deviceType);
                                if (sameTypeDevices != null) {
                                    // With no saved device of this type, the plain model name is
                                    // the title; otherwise a numbered title is chosen below.
                                    if (sameTypeDevices.size() == 0) {
                                        mUserDevice.setTitle(DeviceUtils.getDeviceModelByType(discoveredDevice.deviceType));
                                    } else {
                                        int numberIncrement = 1;
                                        boolean isNameOk = false;
                                        do {
                                            // Each pass compares candidate n against one saved
                                            // title and moves to n+1 on a match. With one saved
                                            // device titled "M (1)", n=1 matches, the for loop
                                            // ends with n=2, and the repeat picks "M (2)".
                                            for (UserDevice userDevice : sameTypeDevices) {
                                                String title = DeviceUtils.getDeviceModelByType(discoveredDevice.deviceType) + " (" + numberIncrement + ")";
                                                isNameOk = !userDevice.getTitle().equals(title);
                                                if (isNameOk) {
                                                    mUserDevice.setTitle(title);
                                                    break;
                                                }
                                                numberIncrement++;
                                            }
                                        } while (!isNameOk);
                                    }
                                } else {
                                    // A null list from the database is treated like an empty one.
                                    mUserDevice.setTitle(DeviceUtils.getDeviceModelByType(discoveredDevice.deviceType));
                                }

                                if (mUdpConnection != null) {
                                    // An earlier connection is closed before a new one replaces
                                    // it.
                                    mUdpConnection.close();
                                    mUdpConnection = null;
                                }

                                // Uses the shared Socket instance and the discovered address.
                                // Replies go to handleHandshake until onListWifiRequest swaps the
                                // callback.
                                mUdpConnection = new UdpConnection(Socket.getInstance(), discoveredDevice.address);
                                mUdpConnection.setCommandCallback(new UdpCommandCallback() {
                                    @Override
                                    public void onCommand(int command, byte[] bytes) {
                                        handleHandshake(command, bytes);
                                    }
                                });
                                // handshake
                                mUdpConnection.send(0, mUserDevice.getToken());
                                // Clearing the flag and breaking sends exactly one handshake per
                                // thread. onDeviceFound will not restart the thread while
                                // mUdpConnection is set.
                                isWaitPair = false;
                                break;
                            }

                            // Polls every 10 ms; an interrupt during the sleep ends the loop
                            // through the catch below.
                            Thread.sleep(10);

                        } catch (IndexOutOfBoundsException | InterruptedException e) {
                            // An interrupt or an IndexOutOfBoundsException ends the poll quietly;
                            // any other exception is printed and also ends it.
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            });
            mPairThread.start();

        } catch (Exception e) {
            e.printStackTrace();
            // If the thread cannot be created or started, no poll is left recorded.
            mPairThread = null;
        }
    }

    private void closePairThread() {
        if (mPairThread != null) {
            // Only interrupts without joining, so an iteration already past the loop check can
            // still finish sending its handshake.
            mPairThread.interrupt();
            mPairThread = null;
        }
    }

    private void startAutomaticPairing() {
        // Without a selection this falls back to manual pairing.
        if (mSelectedDevice != null) {
            if (mNewDevicesAdapter != null) {
                // Clears the list before switching networks so it is refilled by discovery on the
                // new network.
                mNewDevicesAdapter.clear();
            }
            String ap = DeviceUtils.getDeviceModelByType(mSelectedDevice.deviceType);
            // Turns on the connectivity check, joins the hotspot named after the model, shows the
            // connection dialog and starts the 10-second fallback to goToWifiSettings.
            monitorConnectionToAp = true;
            connectWifi(ap, Config.INSTANCE.getDefaultPassword());
            showConnectionDialog();
            mTimeOutTimer = new Handler(getMainLooper());
            mTimeOutTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    monitorConnectionToAp = false;
                    goToWifiSettings();
                }
            }, TIMEOUT); // 10 seconds
        } else {
            startManualPairing();
        }
    }

    private void connectWifi(String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the pre-shared key wrapped in double quotes.
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Adds the network, then disconnects, enables only this network (disableOthers is
            // true) and reconnects, so the phone moves to the hotspot.
            int netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        }
    }

    private void handleHandshake(int command, byte[] data) {
        // Only command 0, the handshake reply, is handled here; other commands are dropped. A
        // reply whose token equals sixteen zero bytes is ignored.
        if (command == 0) {
            CmdHandshakeResponse handshakeResponse = new CmdHandshakeResponse();
            handshakeResponse.parseBytes(data);
            Log.d(TAG, "Receive handshake: " + handshakeResponse.toString());
            if (!Arrays.equals(handshakeResponse.token, new byte[16])) {
                // getOffset returns milliseconds, so dividing by 1000 and 60 gives minutes; at
                // UTC+2 this is 7,200,000 ms, or 120. The time sync sends epoch seconds along with
                // this offset.
                int offset = Calendar.getInstance().getTimeZone()
                        .getOffset(Calendar.getInstance().getTimeInMillis()) / 1000 / 60;
                CmdTimesync cmdTimesync = new CmdTimesync((int) (System.currentTimeMillis() / 1000L), offset);
                if (mUdpConnection != null) {
                    mUdpConnection.send(cmdTimesync.getType(), cmdTimesync.getBytes());
                }
                // The record takes the device's token and ownership fields but is only saved in
                // the mode 1 branch below or after a successful Wi-Fi setup.
                mUserDevice.setToken(handshakeResponse.token);
                mUserDevice.setCustomData(mTargetId);
                mUserDevice.setDeviceVendor("Gourmia");
                mUserDevice.setLastModified(new Date());
                mUserDevice.setDeleted(false);

                if (mTimeOutTimer != null)
                    mTimeOutTimer.removeCallbacksAndMessages(null);

                Log.i(TAG, "Paired!");
                // Pairing succeeded, so the resume state saved by goToWifiSettings is cleared.
                ApplicationSettings.INSTANCE.setPairToDevice(false);
                ApplicationSettings.INSTANCE.setConnectToAP("");
                ApplicationSettings.INSTANCE.setPairToDeviceType(0);
                DeviceToken token = new DeviceToken(mUserDevice.getToken());
                mAnalyticsApiClient.track(mUserDevice, token, AnalyticsApi.DeviceEvent.Paired, new HashMap<String, Object>());

                if (handshakeResponse.mode == 1) { // 1 - Control
                    Log.i(TAG, "Mode: Control");
                    // close configurator
                    if (mUdpConnection != null) {
                        // The device is already usable, so the connection is closed, the same-type
                        // virtual device is removed, and the record is saved and synced.
                        // MainActivity then opens with the device and this activity closes.
                        mUdpConnection.close();
                        mUdpConnection = null;
                    }
                    DeviceManager.getInstance(this).removeVirtualDevice(mUserDevice.getDeviceType());
                    DatabaseHelper.getInstance(this).addUserDevice(mUserDevice);
                    DeviceManager.getInstance(this).syncDevices();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("USER_DEVICE_EXTRA", mUserDevice);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();
                } else if (handshakeResponse.mode == 0) { // 0 - Configuration
                    // The device needs home Wi-Fi first, so the Wi-Fi dialog opens. The
                    // instruction dialog is hidden half a second later.
                    Log.i(TAG, "Mode: Configuration");
                    showWifiListDialog();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hidePairInstructionDialog();
                        }
                    }, 500);
                }
            }
        }
    }

    private void handleCommands(int command, byte[] data) {
        // Handles replies after onListWifiRequest swaps the callback. Commands other than the two
        // cases below are only logged.
        Log.i(TAG, "Command: " + command + " / " + ByteUtils.bytesToHex(data));
        switch (command) {
            case -127: // access point list
                CmdListWifiResponse listWifiResponse = new CmdListWifiResponse();
                listWifiResponse.parseBytes(data);
                Log.i(TAG, listWifiResponse.toString());
                // Parsed access points go to the Wi-Fi dialog through wifiList.
                wifiList(listWifiResponse.mAccessPoints);
                break;

            case -126: // set wifi result
                CmdSetWifiResponse setWifiResponse = new CmdSetWifiResponse();
                setWifiResponse.parseBytes(data);
                Log.i(TAG, setWifiResponse.toString());
                // The result code is passed to wifiSetError, which picks the dialog to show.
                wifiSetError(setWifiResponse.error);
                break;
        }
    }

    public void wifiList(List<AccessPoint> accessPoints) {
        // Without a dialog the list is dropped.
        if (mWifiDialogFragment != null)
            mWifiDialogFragment.wifiList(accessPoints);
    }

    public void wifiSetError(int error) {
        /* SetWifiState
         * 0 SUCCESS
         * 1 SSID_NOT_FOUND
         * 2 PASSWORD_INCORRECT
         * 3 CHANNEL_MISMATCH
         */
        if (error == 0) {
            // Each branch posts its UI work to the main looper. Codes outside 0 to 3 show nothing.
            Log.d(TAG, "Device connected to wifi SUCCESS");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // On success the key is remembered in app-named preferences under the SSID.
                    // The record is then saved and synced, PairDoneFragment is shown, and onPairOk
                    // clears the saved state.
                    getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
                            .edit().putString(mSelectedAccessPoint.getSsid(), mSelectedAccessPoint.getKey()).apply();
                    DatabaseHelper.getInstance(ConfiguratorActivity.this).addUserDevice(mUserDevice);
                    DeviceManager.getInstance(ConfiguratorActivity.this).syncDevices();
                    setResult(RESULT_OK);
                    PairDoneFragment.Companion
                            .newInstance(mSelectedAccessPoint.getSsid())
                            .show(getSupportFragmentManager(), "PairDoneFragment");
                    onPairOk();
                }
            });
        } else if (error == 2) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // For a wrong password, try again closes only the pairing dialog, leaving the
                    // Wi-Fi list open for another attempt; abort closes both.
                    new android.support.v7.app.AlertDialog.Builder(ConfiguratorActivity.this)
                            .setMessage(R.string.incorrect_password)
                            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    hidePairDialog();
                                }
                            })
                            .setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    hidePairDialog();
                                    hideWifiListDialog();
                                }
                            })
                            .create().show();
                }
            });
        } else if (error == 1) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An SSID that was not found is handled like a wrong password: retry keeps the
                    // list open and abort closes it.
                    new android.support.v7.app.AlertDialog.Builder(ConfiguratorActivity.this)
                            .setMessage(R.string.wifi_not_found)
                            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    hidePairDialog();
                                }
                            })
                            .setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    hidePairDialog();
                                    hideWifiListDialog();
                                }
                            })
                            .create().show();
                }
            });
        } else if (error == 3) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // On a channel mismatch both buttons close the pairing dialog and the Wi-Fi
                    // list.
                    new android.support.v7.app.AlertDialog.Builder(ConfiguratorActivity.this)
                            .setMessage("Channel mismatch")
                            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    hidePairDialog();
                                    hideWifiListDialog();
                                }
                            })
                            .setNegativeButton(R.string.abort, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    hidePairDialog();
                                    hideWifiListDialog();
                                }
                            })
                            .create().show();
                }
            });
        }
    }

    private void showWifiListDialog() {
        // The fragment is kept so wifiList can feed it and hideWifiListDialog can close it.
        mWifiDialogFragment = SetWifiDialogFragment.newInstance();
        mWifiDialogFragment.show(getSupportFragmentManager(), SetWifiDialogFragment.class.getSimpleName());
    }

    private void hideWifiListDialog() {
        // Dismisses only a visible dialog, so it can be called from onPause or the discovery
        // callbacks without checking state first.
        if (mWifiDialogFragment != null && mWifiDialogFragment.isVisible()) {
            mWifiDialogFragment.dismiss();
        }
    }

    public void showPairDialog() {
        // Shown while the device tries the chosen network; it is closed by onPairOk or by the
        // wifiSetError dialogs.
        mPairDialogFragment = PairingDialogFragment.Companion.newInstance();
        mPairDialogFragment.show(getSupportFragmentManager(), PairingDialogFragment.class.getSimpleName());
    }

    private void hidePairDialog() {
        if (mPairDialogFragment != null && mPairDialogFragment.isVisible()) {
            mPairDialogFragment.dismiss();
        }
    }

    private void showConnectionDialog() {
        // Shown during automatic pairing until the device is found or the user confirms the Wi-Fi
        // message.
        mConnectionDialogFragment = ConnectionDialogFragment.Companion.newInstance();
        mConnectionDialogFragment.show(getSupportFragmentManager(), ConnectionDialogFragment.class.getSimpleName());
    }

    private void hideConnectionDialog() {
        if (mConnectionDialogFragment != null && mConnectionDialogFragment.isVisible()) {
            mConnectionDialogFragment.dismiss();
        }
    }

    public void showPairInstructionDialog(int deviceType) {
        mPairInstructionDialogFragment = PairInstructionDialogFragment.Companion.newInstance(deviceType);
        // Result 1 stops the poll but keeps the selection; any other result also clears the
        // selection.
        mPairInstructionDialogFragment.setOnDialogResultListener(new PairInstructionDialogFragment.OnDialogResultListener() {
            @Override
            public void onResult(int result) {
                if (result == 1) {
                    closePairThread();
                } else {
                    mSelectedDevice = null;
                    closePairThread();
                }
            }
        });
        mPairInstructionDialogFragment.show(getSupportFragmentManager(), PairInstructionDialogFragment.class.getSimpleName());
    }

    private void hidePairInstructionDialog() {
        if (mPairInstructionDialogFragment != null && mPairInstructionDialogFragment.isVisible()) {
            mPairInstructionDialogFragment.dismiss();
        }
    }

    public void onPairOk() {
        // Clears the resume state from goToWifiSettings and closes the pairing dialog.
        ApplicationSettings.INSTANCE.setPairToDevice(false);
        ApplicationSettings.INSTANCE.setConnectToAP("");
        ApplicationSettings.INSTANCE.setPairToDeviceType(0);
        hidePairDialog();
    }

    public void showMessage(String title, String message, final OnMessageCallback callback) {
        // Dismisses any earlier message so only the newest one is on screen.
        if (mMessageDialog != null) {
            mMessageDialog.dismiss();
        }
        mMessageDialog = new android.support.v7.app.AlertDialog.Builder(ConfiguratorActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs before the dialog is dismissed, and a null callback
                        // just closes it.
                        if (callback != null)
                            callback.onOkClicked();
                        dialog.dismiss();
                    }
                }).create();
        mMessageDialog.show();
    }

    // DeviceWifiListener

    @Override
    public void onListWifiRequest() {
        // Routes later replies to handleCommands and then sends command 129 with no payload to ask
        // for the device's access points. Without a connection nothing is sent.
        Log.i(TAG, "onListWifiRequest()");
        if (mUdpConnection != null) {
            mUdpConnection.setCommandCallback(new UdpCommandCallback() {
                @Override
                public void onCommand(int command, byte[] bytes) {
                    handleCommands(command, bytes);
                }
            });
            mUdpConnection.send(129, null);
        }
    }

    @Override
    public void onSaveWifi(AccessPoint accessPoint) {
        // Keeps the access point for the success branch of wifiSetError and shows the pairing
        // dialog. It then sends the BSSID, SSID and key as command -126, whose reply
        // handleCommands passes to wifiSetError.
        mSelectedAccessPoint = accessPoint;
        showPairDialog();
        if (mUdpConnection != null) {
            CmdSetWifi setWifi = new CmdSetWifi(accessPoint.getBssid(), accessPoint.getSsid(), accessPoint.getKey());
            Log.i(TAG, setWifi.toString());
            mUdpConnection.send(-126, setWifi.getBytes());
        }
    }

    /**
     * Callback for the OK button of showMessage; goToWifiSettings uses it to save the resume
     * state.
     */
    private interface OnMessageCallback {
        void onOkClicked();
    }

}
