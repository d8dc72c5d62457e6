/*
 * Hub of the app: hosts the device list (PlaceholderFragment), settings and every device screen
 * in R.id.container, and carries out what those screens ask through OnFragmentInteractionListener.
 * While resumed it runs UDP discovery, and a found device that is in the database is connected
 * through DeviceManager (handshake, time sync); MQTT, also connected while resumed, reports the
 * state topics of the user's devices. State frames from either link are parsed with the
 * command classes of the device's type into one DeviceState per device, which is posted on the
 * EventBus and shown in the list. Demo (virtual) devices have no link: commands sent to them are
 * applied to their state directly, as if the device had reported them back.
 */
package com.gardaria.gourmia.ui.main;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.GourmiaApplication;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.DeviceManagerCallback;
import com.gardaria.gourmia.api.DeviceSyncPushReceived;
import com.gardaria.gourmia.api.DeviceType;
import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleRemove;
import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleSet;
import com.gardaria.gourmia.api.commands.fridge.CmdBits;
import com.gardaria.gourmia.api.commands.fridge.CmdButton;
import com.gardaria.gourmia.api.commands.fridge.CmdLed;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.configurator.ConfiguratorActivity;
import com.gardaria.gourmia.ui.firmware.FirmwareActivity;
import com.gardaria.gourmia.ui.main.devices.coffee.CoffeeBrewFragment;
import com.gardaria.gourmia.ui.main.devices.coffee.CoffeeMainFragment;
import com.gardaria.gourmia.ui.main.devices.coffee.adapters.ScheduleItem;
import com.gardaria.gourmia.ui.main.devices.cooker.CookerCookFragment;
import com.gardaria.gourmia.ui.main.devices.cooker.CookerManualFragment;
import com.gardaria.gourmia.ui.main.devices.fridge.FridgeButtonFragment;
import com.gardaria.gourmia.ui.main.devices.model.CoffeeDeviceState;
import com.gardaria.gourmia.ui.main.devices.model.CookerDeviceState;
import com.gardaria.gourmia.ui.main.devices.model.DeviceState;
import com.gardaria.gourmia.ui.main.devices.model.FridgeButtonDeviceState;
import com.gardaria.gourmia.ui.main.devices.model.GroupItem;
import com.gardaria.gourmia.ui.main.devices.model.TeaDeviceState;
import com.gardaria.gourmia.ui.main.devices.tea.TeaRecipeFragment;
import com.gardaria.gourmia.ui.recipes.DeviceClass;
import com.gardaria.gourmia.ui.recipes.RecipesTabFragment;
import com.gardaria.gourmia.ui.support.FeedbackFragment;
import com.gardaria.gourmia.ui.support.FindMeFragment;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.syncleolib.commands.CmdSetWifi;
import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.mqtt.MqttCommandCallback;
import com.gardaria.syncleolib.mqtt.api.discovery.MqttDiscoveryCallback;
import com.gardaria.syncleolib.udp.api.connection.UdpConnection;
import com.gardaria.syncleolib.udp.api.discovery.DiscoveryManager;
import com.gardaria.syncleolib.udp.api.discovery.UdpDiscoveryCallback;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.model.DeviceToken;
import com.gardaria.syncleolib.udp.model.MacAddress;
import com.gardaria.wificonnectivitylib.WifiConnectivityApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener, DeviceManagerCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String HOME_FRAGMENT = "PlaceholderFragment";
    private static final String CURRENT_FRAGMENT = "CurrentFragment";
    private static final String DEVICE_EXTRA = "USER_DEVICE_EXTRA";

    private DeviceManager mDeviceManager;
    private DatabaseHelper mDatabaseHelper;
    @Nullable
    private DiscoveryManager mDiscoveryManager;
    private PlaceholderFragment mHome;

    /** One object per MAC for every known device, so screens and states share its link flags. */
    private final Map<String, DiscoveredDevice> mDevices = new ConcurrentHashMap<>();
    /** The devices found on the LAN (isLocal) or reported by the broker (isOnline), by MAC. */
    private final Map<String, DiscoveredDevice> mDiscoveredDevices = new ConcurrentHashMap<>();
    private final Map<String, DeviceState> mStates = new ConcurrentHashMap<>();
    private final Set<String> mUpdateOffered = new HashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Latest firmware version by device type ("major.minor"), watched by the device screens. */
    private final MutableLiveData<HashMap<Integer, String>> mLastFirmwareVersions = new MutableLiveData<>();

    private final UdpDiscoveryCallback mUdpDiscoveryCallback = new UdpDiscoveryCallback() {
        @Override
        public void onDeviceFound(DiscoveredDevice discoveredDevice) {
            DiscoveredDevice device = known(discoveredDevice);
            device.address = discoveredDevice.address;
            device.chipId = discoveredDevice.chipId;
            device.pairMode = discoveredDevice.pairMode;
            device.isLocal = true;
            mDiscoveredDevices.put(device.getMac(), device);

            UserDevice userDevice = mDatabaseHelper.getUserDevice(device.getMac());
            if (userDevice != null && mDeviceManager.getConnection(device) == null) {
                device.token = new DeviceToken(userDevice.getToken());
                device.vendor = Config.INSTANCE.getGormiaVendor();
                mDeviceManager.connect(device);
            }
            refreshList();
        }

        @Override
        public void onDeviceLost(DiscoveredDevice discoveredDevice) {
            DiscoveredDevice device = known(discoveredDevice);
            device.isLocal = false;
            mDeviceManager.disconnect(device);
            if (!device.isOnline) {
                mDiscoveredDevices.remove(device.getMac());
            }
            refreshList();
        }
    };

    private final MqttDiscoveryCallback mMqttDiscoveryCallback = new MqttDiscoveryCallback() {
        @Override
        public void onDeviceFound(final DiscoveredDevice discoveredDevice) {
            runOnUiThread(() -> setOnline(discoveredDevice, true));
        }

        @Override
        public void onDeviceLost(final DiscoveredDevice discoveredDevice) {
            runOnUiThread(() -> setOnline(discoveredDevice, false));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDeviceManager = DeviceManager.getInstance(getApplicationContext());
        mDatabaseHelper = DatabaseHelper.getInstance(getApplicationContext());

        if (savedInstanceState == null) {
            mHome = PlaceholderFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mHome, HOME_FRAGMENT)
                    .commit();
        } else {
            mHome = (PlaceholderFragment) getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * The device links run while this activity is in front: MQTT, UDP discovery and, through it,
     * the local sessions.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GourmiaApplication.activityResumed();

        mDeviceManager.addCallback(this);
        mDeviceManager.addMqttDiscoveryCallback(mMqttDiscoveryCallback);
        updateDatabase();
        // opened, or back from the sign-in screen, signed in: the account's devices join the list
        if (AuthManager.getInstance().isAuthorized()) {
            mDeviceManager.syncDevices().then(data -> {
                updateDatabase();
                return null;
            });
        }
        mDeviceManager.connectMqtt();

        mDiscoveryManager = new DiscoveryManager(this);
        mDiscoveryManager.addVendor(Config.INSTANCE.getGormiaVendor());
        mDiscoveryManager.addCallback(mUdpDiscoveryCallback);
    }

    /**
     * The links stop while another activity is in front (pairing and the firmware update open
     * their own sessions to the device, and a MainActivity opened after pairing runs its own);
     * onResume finds the devices again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GourmiaApplication.activityPaused();

        if (mDiscoveryManager != null) {
            mDiscoveryManager.removeCallback(mUdpDiscoveryCallback);
            mDiscoveryManager.close();
            mDiscoveryManager = null;
        }
        mDeviceManager.removeCallback(this);
        mDeviceManager.removeMqttDiscoveryCallback(mMqttDiscoveryCallback);
        mDeviceManager.removeCommandCallbacks();
        mDeviceManager.disconnectMqtt();
        mDeviceManager.disconnectAllDevices();
        for (DiscoveredDevice device : mDevices.values()) {
            device.isLocal = false;
            device.isOnline = false;
        }
        mDiscoveredDevices.clear();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncEvent(DeviceSyncPushReceived event) {
        updateDatabase();
    }

    // ---------------------------------------------------------------- members used by the screens

    public Map<String, DiscoveredDevice> getDiscoveredDevices() {
        return mDiscoveredDevices;
    }

    public LiveData<HashMap<Integer, String>> getLastFirmwareVersions() {
        return mLastFirmwareVersions;
    }

    /**
     * Offers an update for every connected device whose firmware is older than the latest version
     * of its type.
     */
    public void compareFirmwareVersions(HashMap<Integer, String> versions) {
        for (DiscoveredDevice device : mDiscoveredDevices.values()) {
            String last = versions.get((int) device.deviceType);
            if (last == null || mDeviceManager.getConnection(device) == null) continue;

            int lastMajor = Integer.parseInt(last.substring(0, last.indexOf(".")));
            int lastMinor = Integer.parseInt(last.substring(last.lastIndexOf(".") + 1));
            if (device.firmwareMajor < lastMajor || (device.firmwareMajor == lastMajor && device.firmwareMinor < lastMinor)) {
                offerUpdate(device.getMac());
            }
        }
    }

    /**
     * Asks the firmware server for the latest version of each connected device's type. The answer
     * fills lastFirmwareVersions, goes to DeviceManager for the next handshakes and is compared now.
     */
    @SuppressWarnings("unchecked")
    private void loadLastFirmwareVersions() {
        Set<Integer> types = new HashSet<>();
        for (DiscoveredDevice device : mDiscoveredDevices.values()) {
            if (mDeviceManager.getConnection(device) != null) types.add((int) device.deviceType);
        }
        com.gardaria.gourmia.api.GourmiaApiService.Companion.getInstance().getLastFirmwareVersions(types)
                .then(data -> {
                    HashMap<Integer, String> versions = (HashMap<Integer, String>) data;
                    mDeviceManager.setLastFirmwareVersions(versions);
                    mLastFirmwareVersions.setValue(versions);
                    compareFirmwareVersions(versions);
                    return null;
                })
                .error(error -> Log.w(TAG, "No firmware versions: " + error));
    }

    /**
     * Opens the screen of a list row's device; a cooking or brewing device opens on its progress
     * screen. The recipes row opens the cooking recipes' categories.
     */
    public void handleItem(GroupItem item) {
        if (item.id == Integer.MAX_VALUE - 5) {
            showFragment(RecipesTabFragment.Companion.newInstance(-1, DeviceClass.COOKING.ordinal(), 0));
        } else if (item.discoveredDevice != null) {
            openDevice(item.discoveredDevice);
        }
    }

    public void openSettings() {
        showFragment(SettingsFragment.newInstance());
    }

    /**
     * Same as the settings screen's add action: the current Wi-Fi becomes the home network and the
     * configurator opens.
     */
    public void openAddDevice() {
        WifiConnectivityApi wifiConnectivityApi = WifiConnectivityApi.INSTANCE;
        if (wifiConnectivityApi.checkWifiConnected()) {
            wifiConnectivityApi.setHomeWifi(wifiConnectivityApi.getCurrentWifi());
            startActivity(new Intent(this, ConfiguratorActivity.class));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.connect_to_wifi), Toast.LENGTH_SHORT).show();
        }
    }

    public void openSupport() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.support_options)
                .setItems(new String[]{getString(R.string.feedback), getString(R.string.find_me)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            FeedbackFragment.newInstance().show(getSupportFragmentManager(), "FeedbackFragment");
                        } else {
                            FindMeFragment.newInstance().show(getSupportFragmentManager(), "FindMeFragment");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---------------------------------------------------------------- OnFragmentInteractionListener

    /**
     * Screens keep their own toolbars (and menus); a screen opened from the list gets a back arrow.
     */
    @Override
    public void setToolbar(@Nullable Toolbar toolbar) {
        if (toolbar != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    @Override
    public void sendStartCookFromManual(DiscoveredDevice device, int mode, int cookTime, float cookTemperature) {
        // the mode goes last: it starts the program with the values sent before it
        switch (device.deviceType) {
            case DeviceType.PRESSURE_COOKER_GPC800:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gpc800.CmdTime(cookTime));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gpc800.CmdMode(mode));
                break;
            case DeviceType.SOUSVIDE_GMC650:
            case DeviceType.MULTICOOKER_GMCW840:
            case DeviceType.MULTICOOKER_GMC522:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gmc650.CmdTemperature((int) cookTemperature));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gmc650.CmdTime(cookTime));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gmc650.CmdMode(mode));
                break;
            case DeviceType.AIR_FRY_GTA_2800:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gta2800.CmdTemperature((int) cookTemperature));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gta2800.CmdTime(cookTime));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gta2800.CmdMode(mode));
                break;
            case DeviceType.SOUSVIDE_GSV150:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv150.CmdTemperature(cookTemperature));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv150.CmdTime(cookTime));
                break;
            case DeviceType.SOUSVIDE_GSV165:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv165.CmdTemperature(cookTemperature));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv165.CmdTime(cookTime));
                break;
            case DeviceType.SOUSVIDE_GSV170:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv170.CmdTemperature(cookTemperature));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv170.CmdTime(cookTime));
                break;
        }
    }

    @Override
    public void sendStopCookFromManual(DiscoveredDevice device) {
        switch (device.deviceType) {
            case DeviceType.PRESSURE_COOKER_GPC800:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gpc800.CmdMode(0));
                break;
            case DeviceType.SOUSVIDE_GMC650:
            case DeviceType.MULTICOOKER_GMCW840:
            case DeviceType.MULTICOOKER_GMC522:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gmc650.CmdMode(0));
                break;
            case DeviceType.AIR_FRY_GTA_2800:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gta2800.CmdMode(0));
                break;
            case DeviceType.SOUSVIDE_GSV150:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv150.CmdTime(0));
                break;
            case DeviceType.SOUSVIDE_GSV165:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv165.CmdTime(0));
                break;
            case DeviceType.SOUSVIDE_GSV170:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv170.CmdTime(0));
                break;
        }
    }

    /**
     * Device type, recipe, program, time in seconds, temperature (RecipesTabFragment). The user's
     * device of that type runs it.
     */
    @Override
    public void sendStartCookFromRecipe(int deviceType, int recipeId, int program, int cookTime, int temperature) {
        DiscoveredDevice device = deviceOfType(deviceType);
        if (device == null) return;

        switch (deviceType) {
            case DeviceType.PRESSURE_COOKER_GPC800:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gpc800.CmdRecipe(recipeId));
                break;
            case DeviceType.SOUSVIDE_GMC650:
            case DeviceType.MULTICOOKER_GMCW840:
            case DeviceType.MULTICOOKER_GMC522:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gmc650.CmdRecipe(recipeId));
                break;
            case DeviceType.AIR_FRY_GTA_2800:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gta2800.CmdRecipe(recipeId, 0));
                break;
            case DeviceType.SOUSVIDE_GSV150:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv150.CmdRecipe(recipeId));
                break;
            case DeviceType.SOUSVIDE_GSV165:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv165.CmdRecipe(recipeId));
                break;
            case DeviceType.SOUSVIDE_GSV170:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gsv170.CmdRecipe(recipeId));
                break;
        }
        sendStartCookFromManual(device, program, cookTime, temperature);
    }

    @Override
    public void sendStartTeaFromManual(DiscoveredDevice device, int strength) {
        sendCommand(device, new com.gardaria.gourmia.api.commands.gwtc8500.CmdProgram(strength));
        sendCommand(device, new com.gardaria.gourmia.api.commands.gwtc8500.CmdProcess(1));
    }

    /**
     * For the GTC-8400: time in seconds, temperature in °C.
     */
    @Override
    public void sendStartTeaFromManual(DiscoveredDevice device, int time, int temperature) {
        sendCommand(device, new com.gardaria.gourmia.api.commands.gtc8400.CmdTime(time));
        sendCommand(device, new com.gardaria.gourmia.api.commands.gtc8400.CmdTemperature(temperature));
    }

    /**
     * Named as RecipesTabFragment passes them: recipe and strength, for the user's GWTC-8500.
     */
    @Override
    public void sendStartTeaFromRecipe(int recipeId, int strength) {
        DiscoveredDevice device = deviceOfType(DeviceType.TEAMAKER_GWTC8500);
        if (device == null) return;

        sendCommand(device, new com.gardaria.gourmia.api.commands.gwtc8500.CmdRecipe(recipeId));
        sendStartTeaFromManual(device, strength);
    }

    /**
     * Named as RecipesTabFragment passes them: recipe, time in seconds and temperature, for the
     * user's GTC-8400.
     */
    @Override
    public void sendStartTeaFromRecipe(int recipeId, int time, int temperature) {
        DiscoveredDevice device = deviceOfType(DeviceType.TEAMAKER8400);
        if (device == null) return;

        sendCommand(device, new com.gardaria.gourmia.api.commands.gtc8400.CmdRecipe(recipeId));
        sendStartTeaFromManual(device, time, temperature);
    }

    @Override
    public void sendStopTeaFromManual(DiscoveredDevice device) {
        if (device.deviceType == DeviceType.TEAMAKER8400) {
            sendCommand(device, new com.gardaria.gourmia.api.commands.gtc8400.CmdTime(0));
        } else {
            sendCommand(device, new com.gardaria.gourmia.api.commands.gwtc8500.CmdProcess(0));
        }
    }

    /**
     * The mode is the coffee type (beans/ground), sent on the "mode" topic.
     */
    @Override
    public void sendStartCoffeeFromManual(DiscoveredDevice device, int mode, int strength, int cups) {
        switch (device.deviceType) {
            case DeviceType.COFFEEMAKER_GCMW4750:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gwc4750.CmdProgram(strength));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gwc4750.CmdCoffeeType(mode));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gwc4750.CmdCoffeeCups(cups));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gwc4750.CmdProcess(1));
                break;
            case DeviceType.COFFEEMAKER_GCM1120:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gcm1120.CmdProgram(strength));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gcm1120.CmdCoffeeType(mode));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gcm1120.CmdCoffeeCups(cups));
                sendCommand(device, new com.gardaria.gourmia.api.commands.gcm1120.CmdProcess(1));
                break;
            case DeviceType.COFFEEMAKER_GCM1108:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gcm1108.CmdProcess(1));
                break;
        }
    }

    @Override
    public void sendStopCoffeeFromManual(DiscoveredDevice device) {
        switch (device.deviceType) {
            case DeviceType.COFFEEMAKER_GCMW4750:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gwc4750.CmdProcess(0));
                break;
            case DeviceType.COFFEEMAKER_GCM1120:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gcm1120.CmdProcess(0));
                break;
            case DeviceType.COFFEEMAKER_GCM1108:
                sendCommand(device, new com.gardaria.gourmia.api.commands.gcm1108.CmdProcess(0));
                break;
        }
    }

    @Override
    public void sendAddCoffeeSchedule(DiscoveredDevice device, ScheduleItem item) {
        // the record's name is 64 bytes, and the editor gives only the typed ones
        sendCommand(device, new CmdScheduleSet(item.index, new String(item.name), item.hours, item.minutes, item.days,
                item.coffee_source, item.coffee_strength, item.cups));
    }

    @Override
    public void sendRemCoffeeSchedule(DiscoveredDevice device, ScheduleItem item) {
        sendCommand(device, new CmdScheduleRemove(item.index));
    }

    /**
     * Reloads the devices: MQTT listeners and subscriptions for every real device, then the list.
     */
    @Override
    public void updateDatabase() {
        for (final UserDevice userDevice : mDatabaseHelper.getUndeletedUserDevices()) {
            if (userDevice.isVirtual()) continue;
            mDeviceManager.addCommandCallback(userDevice.getMac(), new MqttCommandCallback() {
                @Override
                public void onCommand(final String property, final byte[] value) {
                    runOnUiThread(() -> onStateFrame(deviceOf(userDevice), 0, property, value));
                }
            });
        }
        if (mDeviceManager.getMqttConnection() != null) {
            mDeviceManager.setCommandListeners();
        }
        refreshList();
    }

    @Override
    public void sendCommand(DiscoveredDevice device, Command command) {
        if (device.isVirtual) {
            applyState(device, command);
            publishState(device);
        } else {
            mDeviceManager.sendCommand(device, command);
        }
    }

    /**
     * SettingsFragment passes the device's MAC; the Wi-Fi reset goes over its local session.
     */
    @Override
    public void sendResetWifi(String mac) {
        UdpConnection connection = mDeviceManager.getConnection(mac);
        if (connection != null) {
            CmdSetWifi reset = new CmdSetWifi(true);
            connection.send(reset.getType(), reset.getBytes());
        }
    }

    /**
     * Button 1..4 and its LED (1 on, 0 off). CmdLed
     * carries the four LEDs as bits (bit 0 is button 1), so the other three keep their state.
     */
    @Override
    public void sendLedInfo(DiscoveredDevice device, int button, int value) {
        int leds = ((FridgeButtonDeviceState) stateOf(device)).led;
        int bit = 1 << (button - 1);
        sendCommand(device, new CmdLed(value == 1 ? leds | bit : leds & ~bit));
    }

    @Override
    public void getCoffeeState(DiscoveredDevice device) {
        EventBus.getDefault().post(stateOf(device));
    }

    @Override
    public void getCookerState(DiscoveredDevice device) {
        EventBus.getDefault().post(stateOf(device));
    }

    // ---------------------------------------------------------------- DeviceManagerCallback (socket thread)

    @Override
    public void onDeviceConnected(DiscoveredDevice device) {
        runOnUiThread(this::refreshList);
        loadLastFirmwareVersions();
    }

    @Override
    public void onDeviceReset() {
        runOnUiThread(() -> {
            refreshList();
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.device_was_resetted)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        });
    }

    @Override
    public void onDeviceUpdateAvailable(final String mac) {
        runOnUiThread(() -> offerUpdate(mac));
    }

    @Override
    public void onDeviceCommand(final DiscoveredDevice device, final int command, final byte[] data) {
        runOnUiThread(() -> onStateFrame(device, command, null, data));
    }

    // ---------------------------------------------------------------- devices, states, screens

    private DiscoveredDevice known(DiscoveredDevice discoveredDevice) {
        DiscoveredDevice device = mDevices.get(discoveredDevice.getMac());
        if (device == null) {
            device = discoveredDevice;
            mDevices.put(device.getMac(), device);
        }
        return device;
    }

    private DiscoveredDevice deviceOf(UserDevice userDevice) {
        DiscoveredDevice device = mDevices.get(userDevice.getMac());
        if (device == null) {
            device = new DiscoveredDevice(userDevice.getDeviceType());
            device.macAddress = new MacAddress(userDevice.getMac());
            device.isVirtual = userDevice.isVirtual();
            mDevices.put(userDevice.getMac(), device);
        }
        device.token = new DeviceToken(userDevice.getToken());
        return device;
    }

    @Nullable
    private DiscoveredDevice deviceOfType(int deviceType) {
        UserDevice userDevice = mDatabaseHelper.getUserDeviceByType(deviceType);
        return userDevice == null ? null : deviceOf(userDevice);
    }

    private void setOnline(DiscoveredDevice discoveredDevice, boolean online) {
        DiscoveredDevice device = known(discoveredDevice);
        device.isOnline = online;
        if (online) {
            mDiscoveredDevices.put(device.getMac(), device);
        } else if (!device.isLocal) {
            mDiscoveredDevices.remove(device.getMac());
        }
        refreshList();
    }

    private void refreshList() {
        List<GroupItem> items = new ArrayList<>();
        for (UserDevice userDevice : mDatabaseHelper.getUndeletedUserDevices()) {
            DiscoveredDevice device = deviceOf(userDevice);
            // the subtitle only has to be non-empty: the adapter writes the status over it
            items.add(new GroupItem(items.size() + 1, userDevice.getTitle(),
                    DeviceUtils.getDeviceModelByType(userDevice.getDeviceType()), userDevice, device, stateOf(device)));
        }
        items.add(new GroupItem(Integer.MAX_VALUE - 5, getString(R.string.recipes), ""));
        if (mHome != null) {
            mHome.setItems(items);
        }
    }

    private DeviceState stateOf(DiscoveredDevice device) {
        DeviceState state = mStates.get(device.getMac());
        if (state == null) {
            switch (device.deviceType) {
                case DeviceType.COFFEEMAKER_GCMW4750:
                case DeviceType.COFFEEMAKER_GCM1108:
                case DeviceType.COFFEEMAKER_GCM1120:
                    CoffeeDeviceState coffee = new CoffeeDeviceState();
                    coffee.device = device;
                    coffee.ready = device.isVirtual ? 1 : 0;
                    state = coffee;
                    break;
                case DeviceType.TEAMAKER_GWTC8500:
                case DeviceType.TEAMAKER8400:
                    state = new TeaDeviceState();
                    break;
                case DeviceType.FRIDGE_BUTTON:
                    state = new FridgeButtonDeviceState();
                    break;
                default:
                    CookerDeviceState cooker = new CookerDeviceState();
                    cooker.device = device;
                    state = cooker;
            }
            mStates.put(device.getMac(), state);
        }
        return state;
    }

    /** Cooking or brewing, by the rule the list rows use. */
    private static boolean isBusy(DiscoveredDevice device, DeviceState state) {
        if (state instanceof CoffeeDeviceState) {
            return ((CoffeeDeviceState) state).process == 1;
        }
        if (!(state instanceof CookerDeviceState)) {
            return false;
        }
        CookerDeviceState cooker = (CookerDeviceState) state;
        if (device.deviceType == DeviceType.SOUSVIDE_GSV150 || device.deviceType == DeviceType.SOUSVIDE_GSV165 || device.deviceType == DeviceType.SOUSVIDE_GSV170) {
            return !(cooker.temperature == 0 || cooker.time != -1 && cooker.time == 0);
        }
        return cooker.mode != 0;
    }

    private void openDevice(DiscoveredDevice device) {
        DeviceState state = stateOf(device);
        boolean busy = isBusy(device, state);
        Fragment fragment;
        switch (device.deviceType) {
            case DeviceType.COFFEEMAKER_GCMW4750:
            case DeviceType.COFFEEMAKER_GCM1108:
            case DeviceType.COFFEEMAKER_GCM1120:
                fragment = busy ? CoffeeBrewFragment.Companion.newInstance(device) : CoffeeMainFragment.Companion.newInstance(device);
                break;
            case DeviceType.TEAMAKER_GWTC8500:
            case DeviceType.TEAMAKER8400:
                fragment = TeaRecipeFragment.Companion.newInstance(0, device);
                break;
            case DeviceType.FRIDGE_BUTTON:
                fragment = FridgeButtonFragment.Companion.newInstance(device, (FridgeButtonDeviceState) state);
                break;
            default:
                fragment = busy ? CookerCookFragment.Companion.newInstance(device) : CookerManualFragment.Companion.newInstance(device);
        }
        showFragment(fragment);
    }

    /** Back walks the recipes tab's own screens back to its first one before it leaves the tab. */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current instanceof RecipesTabFragment && current.getChildFragmentManager().getBackStackEntryCount() > 1) {
            current.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, CURRENT_FRAGMENT)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void offerUpdate(final String mac) {
        UserDevice userDevice = mDatabaseHelper.getUserDevice(mac);
        if (userDevice == null || !mUpdateOffered.add(mac)) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.firmware_update)
                .setMessage(getString(R.string.firmware_update_available, userDevice.getTitle()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(MainActivity.this, FirmwareActivity.class).putExtra("DEVICE", mac));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Posts the device's state, refreshes the list and, when the device's screen is showing,
     * switches between its manual and progress screens as the device starts or stops. The switch
     * is looked at once the screen changes already asked for have been made.
     */
    private void publishState(final DiscoveredDevice device) {
        EventBus.getDefault().post(stateOf(device));
        refreshList();

        mHandler.post(() -> {
            if (isDestroyed()) return;
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.executePendingTransactions();
            Fragment current = fragmentManager.findFragmentById(R.id.container);
            if (current == null || current.getArguments() == null
                    || !device.equals(current.getArguments().getParcelable(DEVICE_EXTRA))) {
                return;
            }
            boolean progressShown = current instanceof CoffeeBrewFragment || current instanceof CookerCookFragment;
            if (progressShown != isBusy(device, stateOf(device))) {
                fragmentManager.popBackStack();
                openDevice(device);
            }
        });
    }

    /**
     * A state frame: a UDP command (topic null) or an MQTT state sub-topic. It is parsed by the
     * command class of the device's type that has this command code or topic.
     */
    private void onStateFrame(DiscoveredDevice device, int command, @Nullable String topic, byte[] data) {
        String name = topic == null ? null : topic.split("/")[0];
        for (Command stateCommand : stateCommands(device.deviceType)) {
            if (topic == null ? stateCommand.getType() != (byte) command : !name.equals(stateCommand.getTopic().split("/")[0])) {
                continue;
            }
            Command parsed = stateCommand;
            try {
                if (topic == null) {
                    parsed.parseBytes(data);
                } else if (parsed instanceof CmdScheduleSet) {
                    // sched/<index>: the index is in the topic, an empty payload removes it
                    short index = Short.parseShort(topic.substring(name.length() + 1));
                    if (data.length == 0) {
                        parsed = new CmdScheduleRemove(index);
                    } else {
                        parsed.parseMqttBytes(data);
                        ((CmdScheduleSet) parsed).index = index;
                    }
                } else {
                    parsed.parseMqttBytes(data);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Unreadable state " + (topic == null ? command : topic) + " of " + device.getMac(), e);
                return;
            }
            applyState(device, parsed);
            publishState(device);
            return;
        }
    }

    /** The state commands a device of this type reports. */
    private static Command[] stateCommands(int deviceType) {
        switch (deviceType) {
            case DeviceType.COFFEEMAKER_GCMW4750:
                return new Command[]{new com.gardaria.gourmia.api.commands.gwc4750.CmdCoffeeType(), new com.gardaria.gourmia.api.commands.gwc4750.CmdProgram(),
                        new com.gardaria.gourmia.api.commands.gwc4750.CmdProcess(), new com.gardaria.gourmia.api.commands.gwc4750.CmdReady(),
                        new CmdScheduleSet(), new CmdScheduleRemove()};
            case DeviceType.COFFEEMAKER_GCM1120:
                return new Command[]{new com.gardaria.gourmia.api.commands.gcm1120.CmdCoffeeType(), new com.gardaria.gourmia.api.commands.gcm1120.CmdProgram(),
                        new com.gardaria.gourmia.api.commands.gcm1120.CmdProcess(), new com.gardaria.gourmia.api.commands.gcm1120.CmdReady(),
                        new CmdScheduleSet(), new CmdScheduleRemove()};
            case DeviceType.COFFEEMAKER_GCM1108:
                return new Command[]{new com.gardaria.gourmia.api.commands.gcm1108.CmdProcess(), new CmdScheduleSet(), new CmdScheduleRemove()};
            case DeviceType.PRESSURE_COOKER_GPC800:
                return new Command[]{new com.gardaria.gourmia.api.commands.gpc800.CmdMode(), new com.gardaria.gourmia.api.commands.gpc800.CmdTime(),
                        new com.gardaria.gourmia.api.commands.gpc800.CmdRecipe(), new com.gardaria.gourmia.api.commands.gpc800.CmdAlarm(),
                        new com.gardaria.gourmia.api.commands.gpc800.CmdTimeStart()};
            case DeviceType.SOUSVIDE_GMC650:
            case DeviceType.MULTICOOKER_GMCW840:
            case DeviceType.MULTICOOKER_GMC522:
                return new Command[]{new com.gardaria.gourmia.api.commands.gmc650.CmdMode(), new com.gardaria.gourmia.api.commands.gmc650.CmdTemperature(),
                        new com.gardaria.gourmia.api.commands.gmc650.CmdTime(), new com.gardaria.gourmia.api.commands.gmc650.CmdRecipe(),
                        new com.gardaria.gourmia.api.commands.gmc650.CmdAlarm(), new com.gardaria.gourmia.api.commands.gmc650.CmdCool(),
                        new com.gardaria.gourmia.api.commands.gmc650.CmdTimeStart()};
            case DeviceType.AIR_FRY_GTA_2800:
                return new Command[]{new com.gardaria.gourmia.api.commands.gta2800.CmdMode(), new com.gardaria.gourmia.api.commands.gta2800.CmdTemperature(),
                        new com.gardaria.gourmia.api.commands.gta2800.CmdTime(), new com.gardaria.gourmia.api.commands.gta2800.CmdRecipe(),
                        new com.gardaria.gourmia.api.commands.gta2800.CmdTimeStart()};
            case DeviceType.SOUSVIDE_GSV150:
                return new Command[]{new com.gardaria.gourmia.api.commands.gsv150.CmdTemperature(), new com.gardaria.gourmia.api.commands.gsv150.CmdTemperatureCurrent(),
                        new com.gardaria.gourmia.api.commands.gsv150.CmdTime(), new com.gardaria.gourmia.api.commands.gsv150.CmdRecipe(),
                        new com.gardaria.gourmia.api.commands.gsv150.CmdAlarm(), new com.gardaria.gourmia.api.commands.gsv150.CmdTimeStart()};
            case DeviceType.SOUSVIDE_GSV165:
                return new Command[]{new com.gardaria.gourmia.api.commands.gsv165.CmdTemperature(), new com.gardaria.gourmia.api.commands.gsv165.CmdTime(),
                        new com.gardaria.gourmia.api.commands.gsv165.CmdRecipe(), new com.gardaria.gourmia.api.commands.gsv165.CmdAlarm(),
                        new com.gardaria.gourmia.api.commands.gsv165.CmdTimeStart()};
            case DeviceType.SOUSVIDE_GSV170:
                return new Command[]{new com.gardaria.gourmia.api.commands.gsv170.CmdTemperature(), new com.gardaria.gourmia.api.commands.gsv170.CmdTime(),
                        new com.gardaria.gourmia.api.commands.gsv170.CmdRecipe(), new com.gardaria.gourmia.api.commands.gsv170.CmdAlarm(),
                        new com.gardaria.gourmia.api.commands.gsv170.CmdTimeStart()};
            case DeviceType.TEAMAKER_GWTC8500:
                return new Command[]{new com.gardaria.gourmia.api.commands.gwtc8500.CmdProgram(), new com.gardaria.gourmia.api.commands.gwtc8500.CmdProcess(),
                        new com.gardaria.gourmia.api.commands.gwtc8500.CmdRecipe()};
            case DeviceType.TEAMAKER8400:
                return new Command[]{new com.gardaria.gourmia.api.commands.gtc8400.CmdRecipe(), new com.gardaria.gourmia.api.commands.gtc8400.CmdTemperature(),
                        new com.gardaria.gourmia.api.commands.gtc8400.CmdTime()};
            case DeviceType.FRIDGE_BUTTON:
                return new Command[]{new CmdButton(), new CmdLed(), new CmdBits()};
            default:
                return new Command[0];
        }
    }

    /**
     * Copies a parsed (or, for a demo device, a sent) command into the device's state. The
     * command classes of the types name their value fields alike (mode, temperature, time ...), so
     * the value is read by the command's topic and field name.
     */
    private void applyState(DiscoveredDevice device, Command command) {
        DeviceState state = stateOf(device);
        String topic = command.getTopic() == null ? "" : command.getTopic().split("/")[0];

        if (state instanceof CoffeeDeviceState) {
            CoffeeDeviceState coffee = (CoffeeDeviceState) state;
            if (command instanceof CmdScheduleSet) {
                coffee.scheduleItems.remove(command);
                coffee.scheduleItems.add((CmdScheduleSet) command);
            } else if (command instanceof CmdScheduleRemove) {
                coffee.scheduleItems.remove(new CmdScheduleSet(((CmdScheduleRemove) command).index));
            } else if (topic.equals("mode")) {
                coffee.coffeeType = value(command, "coffeeType").intValue();
            } else if (topic.equals("strength")) {
                coffee.program = value(command, "program").intValue();
            } else if (topic.equals("brew")) {
                coffee.process = value(command, "process").intValue();
            } else if (topic.equals("ready")) {
                coffee.ready = value(command, "ready").intValue();
            }
        } else if (state instanceof CookerDeviceState) {
            CookerDeviceState cooker = (CookerDeviceState) state;
            switch (topic) {
                case "mode":
                    cooker.mode = value(command, "mode").intValue();
                    break;
                case "temp":
                    cooker.temperature = value(command, "temperature").floatValue();
                    break;
                case "temp_current":
                    cooker.temperatureCurrent = value(command, "temperature").floatValue();
                    break;
                case "time":
                    // counted from this report unless the device tells its start time
                    cooker.time = value(command, "time").intValue();
                    cooker.time_start = System.currentTimeMillis();
                    break;
                case "time_start":
                    // unix seconds, as the time sync; only the MQTT text carries it
                    long timeStart = value(command, "time_start").longValue() * 1000;
                    if (timeStart != 0) {
                        cooker.time_start_mqtt = timeStart;
                    }
                    break;
                case "recipe":
                    if (command instanceof com.gardaria.gourmia.api.commands.gta2800.CmdRecipe) {
                        cooker.recipe = ((com.gardaria.gourmia.api.commands.gta2800.CmdRecipe) command).recipeId;
                        cooker.step = ((com.gardaria.gourmia.api.commands.gta2800.CmdRecipe) command).stepId;
                    } else {
                        cooker.recipe = value(command, "recipe").intValue();
                    }
                    break;
                case "alarm":
                    cooker.alarm = value(command, "alarm").intValue();
                    break;
                case "cool":
                    cooker.cool = value(command, "cool").intValue();
                    break;
            }
        } else if (state instanceof TeaDeviceState) {
            TeaDeviceState tea = (TeaDeviceState) state;
            switch (topic) {
                case "strength":
                    tea.program = value(command, "program").intValue();
                    break;
                case "brew":
                    tea.process = value(command, "process").intValue();
                    break;
                case "recipe":
                    tea.recipe = value(command, "recipe").intValue();
                    break;
                case "temp":
                    tea.temperature = value(command, "temperature").intValue();
                    break;
                case "time":
                    tea.time = value(command, "time").intValue();
                    if (device.deviceType == DeviceType.TEAMAKER8400) {
                        // the GTC-8400 brews while its time runs; 0 stops it
                        tea.process = tea.time > 0 ? 1 : 0;
                    }
                    break;
            }
        } else if (state instanceof FridgeButtonDeviceState) {
            FridgeButtonDeviceState fridge = (FridgeButtonDeviceState) state;
            if (command instanceof CmdButton) {
                fridge.button = ((CmdButton) command).button;
            } else if (command instanceof CmdLed) {
                fridge.led = ((CmdLed) command).led;
                fridge.button1 = fridge.led & 1;
                fridge.button2 = fridge.led >> 1 & 1;
                fridge.button3 = fridge.led >> 2 & 1;
                fridge.button4 = fridge.led >> 3 & 1;
            } else if (command instanceof CmdBits) {
                CmdBits bits = (CmdBits) command;
                switch (bits.button) {
                    case 1: fridge.button1 = bits.value; break;
                    case 2: fridge.button2 = bits.value; break;
                    case 3: fridge.button3 = bits.value; break;
                    case 4: fridge.button4 = bits.value; break;
                }
            }
        }
    }

    private static Number value(Command command, String field) {
        try {
            return (Number) command.getClass().getField(field).get(command);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "No field " + field + " in " + command.getClass().getName());
            return 0;
        }
    }
}
