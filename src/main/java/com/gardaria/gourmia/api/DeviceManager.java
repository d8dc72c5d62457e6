/*
 * Keeps one process-wide registry of device connections and bridges two transports: direct UDP
 * sessions that start with a token handshake, and a shared MQTT session in which each stored
 * device has a state topic to subscribe to and a control topic to publish to. connect opens a UDP
 * session and registers it only after a handshake that is not a reset; it then runs the firmware
 * check, notifies listeners and sends a time sync. sendCommand picks UDP for local devices and
 * MQTT for online ones. connectMqtt must run before the MQTT helpers, because they use the
 * connection it creates, and each Connected status subscribes every undeleted stored device again.
 * syncDevices merges the local device table with the server's device list by MAC address, letting
 * the newer side win and uploading what the server should receive.
 */
package com.gardaria.gourmia.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.commands.CmdMqttIsConnect;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.service.SubscriptionService;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.gourmia.utils.Promise;
import com.gardaria.syncleolib.commands.AbstractCommand;
import com.gardaria.syncleolib.commands.CmdHandshakeResponse;
import com.gardaria.syncleolib.commands.CmdTimesync;
import com.gardaria.syncleolib.commands.Command;
import com.gardaria.syncleolib.mqtt.MqttCommandCallback;
import com.gardaria.syncleolib.mqtt.api.connection.MqttClientStatusCallback;
import com.gardaria.syncleolib.mqtt.api.connection.MqttConnection;
import com.gardaria.syncleolib.mqtt.api.connection.MqttMessageDeliveryCallback;
import com.gardaria.syncleolib.mqtt.api.connection.MqttNewMessageCallback;
import com.gardaria.syncleolib.mqtt.api.connection.MqttQos;
import com.gardaria.syncleolib.mqtt.api.discovery.MqttDiscoveryCallback;
import com.gardaria.syncleolib.udp.UdpCommandCallback;
import com.gardaria.syncleolib.udp.api.connection.UdpConnection;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;
import com.gardaria.syncleolib.udp.model.DeviceToken;
import com.gardaria.syncleolib.udp.model.MacAddress;
import com.gardaria.syncleolib.udp.network.Socket;
import com.gardaria.syncleolib.utils.ByteUtils;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.gardaria.syncleosdk.models.SyncleoSyncedDeviceRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Its maps and lists are touched from the main thread and from UDP and MQTT callback threads,
 * which is why the constructor picks concurrent, copy-on-write and synchronized collection types.
 */
public class DeviceManager {
    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully built instance and never a half-constructed one.
     */
    private static volatile DeviceManager mInstance;

    /**
     * The first caller's Context is kept for the life of the process, and contexts passed on later
     * calls are ignored. The second null check inside the lock stops two threads that both saw
     * null from building two instances.
     */
    public static DeviceManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DeviceManager.class) {
                if (mInstance == null) {
                    mInstance = new DeviceManager(context);
                }
            }
        }

        return mInstance;
    }

    /**
     * Maps a device type to the newest firmware as a "major.minor" string. It stays null until
     * set, and while it is null connect skips the update check.
     */
    private HashMap<Integer, String> lastFirmwareVersions = null;

    public HashMap<Integer, String> getLastFirmwareVersions() {
        return lastFirmwareVersions;
    }

    /**
     * Stores the caller's map by reference, so later changes the caller makes to that same map are
     * seen by the next handshake.
     */
    public void setLastFirmwareVersions(HashMap<Integer, String> lastFirmwareVersions) {
        this.lastFirmwareVersions = lastFirmwareVersions;
    }

    private Context mContext;

    private Intent mIntent;
    private PendingIntent pi;

    private DatabaseHelper mDatabaseHelper;

    private List<DeviceManagerCallback> mDeviceManagerCallbacks;
    /**
     * UDP sessions keyed by MAC string. A session is stored only after its handshake succeeds
     * without a reset, so lookups return null while a handshake is pending.
     */
    private ConcurrentHashMap<String, UdpConnection> mUdpConnections;
    private MqttConnection mMqttConnection;
    /**
     * Holds at most one MQTT command listener per MAC; adding another for the same MAC replaces
     * the first.
     */
    private ConcurrentHashMap<String, MqttCommandCallback> mMqttCallbacks;

    /**
     * Prefix for every topic, set by connectMqtt. It ends in a slash, so topics read
     * base/type/token/.
     */
    private String mBaseTopic;
    private List<MqttDiscoveryCallback> mMqttDiscoveryCallbacks;

    private DeviceManager(Context context) {
        mContext = context;

        mIntent = new Intent(mContext, SubscriptionService.class);
        mIntent.setAction(SubscriptionService.ACTION_RECONNECT);
        // The reconnect PendingIntent is built once. FLAG_CANCEL_CURRENT cancels any existing
        // PendingIntent matching this service intent and request code 0 before the new one is
        // created.
        pi = PendingIntent.getService(mContext, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mDeviceManagerCallbacks = new CopyOnWriteArrayList<>(); // added/removed on the main thread, called on the socket thread
        mUdpConnections = new ConcurrentHashMap<>();
        mMqttCallbacks = new ConcurrentHashMap<>();

        // Discovery listeners are used from MQTT callbacks as well, so the synchronized wrapper
        // guards the add, remove and contains calls made on them.
        mMqttDiscoveryCallbacks = Collections.synchronizedList(new ArrayList<>());

        mDatabaseHelper = DatabaseHelper.getInstance(mContext);
    }

    public void addCallback(DeviceManagerCallback callback) {
        mDeviceManagerCallbacks.add(callback);
    }

    public void removeCallback(DeviceManagerCallback callback) {
        mDeviceManagerCallbacks.remove(callback);
    }

    public void clearAllCallbacks() {
        mDeviceManagerCallbacks.clear();
    }

    public void addMqttDiscoveryCallback(MqttDiscoveryCallback callback){
        // Duplicate registrations are ignored, so each listener is called once for every discovery
        // event.
        if (!mMqttDiscoveryCallbacks.contains(callback)) {
            mMqttDiscoveryCallbacks.add(callback);
        }
    }

    public void removeMqttDiscoveryCallback(MqttDiscoveryCallback callback){
        if (mMqttDiscoveryCallbacks.contains(callback)){
            mMqttDiscoveryCallbacks.remove(callback);
        }
    }

    public void addCommandCallback(String mac, MqttCommandCallback callback){
        mMqttCallbacks.put(mac, callback);
    }

    public void removeCommandCallbacks(){
        // The key view of a ConcurrentHashMap allows removal during iteration, so this loop
        // empties the map without a ConcurrentModificationException.
        for(String mac: mMqttCallbacks.keySet()){
            mMqttCallbacks.remove(mac);
        }
    }

    /**
     * Looks up the stored device by the discovered MAC, so only known devices are contacted. The
     * exchange then runs asynchronously: the callback set below handles the handshake reply and
     * every later packet from the device.
     */
    public void connect(final DiscoveredDevice device) {
        final UserDevice userDevice = mDatabaseHelper.getUserDevice(device.macAddress.asHex());

        if (userDevice == null) { // no device found
            return;
        }

        // Uses the shared socket instance with the device's network address. The session object
        // exists now, but nothing can reach it through getConnection until the handshake reply
        // arrives.
        UdpConnection connection = new UdpConnection(Socket.getInstance(), device.address);
        connection.setCommandCallback(new UdpCommandCallback() {
            @Override
            public void onCommand(int type, byte[] data) {
                // type 0 is the handshake response
                if (type == CmdHandshakeResponse.CMD) {
                    final CmdHandshakeResponse response = new CmdHandshakeResponse();
                    response.parseBytes(data);

                    Log.d(TAG, "Receive handshake: " + response.toString());
                    // The firmware version from the handshake is recorded on the discovered device
                    // object, which listeners later receive in onDeviceConnected.
                    device.firmwareMajor = response.fwMajor;
                    device.firmwareMinor = response.fwMinor;

                    // an all-zero token means the device was reset
                    boolean reset = Arrays.equals(response.token, new byte[16]);

                    if (reset) { // device token was resetted
                        // #1 DELETE device
                        userDevice.setDeleted(true);
                        // The deleted flag is persisted, and this session is never added to
                        // mUdpConnections, so getConnection keeps returning null for this MAC.
                        mDatabaseHelper.addUserDevice(userDevice);

                        // #2 mark as for unbinding!
                        syncDevices();

                        // #3
                        // notify user that device was resetted
                        for (DeviceManagerCallback callback : mDeviceManagerCallbacks) {
                            callback.onDeviceReset();
                        }

                        // Shows a system notification as well as the in-app callbacks, so the user
                        // learns of the reset even when no listener is registered.
                        notifyUser(userDevice);
                    } else {
                        // if new firmware available -> notify user
                        if (lastFirmwareVersions!=null && lastFirmwareVersions.containsKey(userDevice.getDeviceType())) {
                            String lastVersion = lastFirmwareVersions.get(userDevice.getDeviceType());
                            // Parses the stored version: major is the text before the first dot
                            // and minor is the text after the last dot. For "2.15" that gives 2
                            // and 15; for "1.2.3" the middle part is ignored, giving 1 and 3.
                            int lastMajor = Integer.parseInt(lastVersion.substring(0, lastVersion.indexOf(".")));
                            int lastMinor = Integer.parseInt(lastVersion.substring(lastVersion.lastIndexOf(".") + 1, lastVersion.length()));
                            Log.d("firmwareUpdater", "last version: " + lastMajor + " . " + lastMinor);

                            // Compares numerically, major first. A device on 2.9 checked against a
                            // latest of 2.15 reports an update because 9 < 15, while 3.0 against
                            // 2.15 does not.
                            if (response.fwMajor < lastMajor || (response.fwMajor == lastMajor && response.fwMinor < lastMinor)) {
                                // notify user that a firmware upgrade is available
                                for (DeviceManagerCallback callback : mDeviceManagerCallbacks) {
                                    callback.onDeviceUpdateAvailable(userDevice.getMac());
                                }
                            }
                        }

                        // Registered only now, after the handshake accepted the token. This is
                        // what makes the device reachable through getConnection and sendCommand.
                        mUdpConnections.put(device.getMac(), connection);

                        for (DeviceManagerCallback callback : mDeviceManagerCallbacks) {
                            callback.onDeviceConnected(device);
                        }

                        //Timezone - in minutes, Timestamp - seconds
                        Calendar cal = Calendar.getInstance();
                        TimeZone tz = cal.getTimeZone();
                        // getOffset returns milliseconds for the current instant, daylight saving
                        // included; dividing by 1000 and then 60 gives minutes, so 7200000 ms
                        // becomes 120. The timestamp is Unix seconds cast to int.
                        int timezone = tz.getOffset(Calendar.getInstance().getTimeInMillis()) / 1000 / 60;
                        int timestamp = (int) (System.currentTimeMillis() / 1000L);

                        CmdTimesync timeSync = new CmdTimesync(timestamp, timezone);

                        // The time sync goes out after listeners have already been told that the
                        // device is connected.
                        connection.send(timeSync.getType(), timeSync.getBytes());

                    }
                } else { // any other command is the device's state
                    // The raw type and payload are passed on without parsing, so decoding them is
                    // left to each listener.
                    for (DeviceManagerCallback callback : mDeviceManagerCallbacks) {
                        callback.onDeviceCommand(device, type, data);
                    }
                }
            }
        });

        // type 0 is the handshake request
        connection.send(0, userDevice.getToken());
    }

    /**
     * Removes the session first, so a later getConnection no longer finds it, and then closes it.
     * A device with no stored session is ignored.
     */
    public void disconnect(DiscoveredDevice device) {
        UdpConnection connection = mUdpConnections.remove(device.getMac());
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Each call builds a fresh MqttConnection and overwrites both the field and the topic base.
     * The status callback below then runs on every status change of that connection.
     */
    public void connectMqtt() {
        mBaseTopic = Config.INSTANCE.getGormiaVendor().mqttBase + "/";

        mMqttConnection = new MqttConnection(Config.INSTANCE.getGormiaVendor().mqttHost, Config.INSTANCE.getMQTT_LOGIN(), Config.INSTANCE.getMQTT_PASSWORD());
        mMqttConnection.connect(new MqttClientStatusCallback() {
            @Override
            public void onStatusChanged(MqttClientStatus status, Throwable cause) {
                if (status == MqttClientStatus.Connected) {
                    // Subscriptions are made on every Connected status and cover the devices that
                    // are undeleted in the database at that moment. A device added later is not
                    // subscribed until the next Connected status or an explicit
                    // setCommandListeners call.
                    setCommandListeners();
                } else if (status == MqttClientStatus.ConnectionLost || status == MqttClientStatus.Reconnecting) {
                    if (mMqttDiscoveryCallbacks == null) return;

                    // Every listener receives one onDeviceLost per undeleted stored device, so two
                    // listeners and three devices give six calls. Fresh DiscoveredDevice objects
                    // are built from stored data because no live discovery object is kept here.
                    for (MqttDiscoveryCallback callback : mMqttDiscoveryCallbacks) {
                        // report all MQTT devices as lost
                        for (UserDevice userDevice : mDatabaseHelper.getUndeletedUserDevices()) {
                            DiscoveredDevice lostDevice = new DiscoveredDevice();
                            lostDevice.deviceType = (short) userDevice.getDeviceType();
                            lostDevice.macAddress = new MacAddress(userDevice.getMac());
                            lostDevice.token = new DeviceToken(userDevice.getToken());
                            lostDevice.isOnline = true;

                            callback.onDeviceLost(lostDevice);
                        }
                    }
                }
            }
        });
    }

    /**
     * Disconnect single device from MQTT connection
     */
    public void disconnectMqttDevice(DiscoveredDevice device){
        // Drops only this device's state subscription and leaves the shared session open for other
        // devices. Nothing happens if connectMqtt never ran or if the MAC is not stored.
        if(mMqttConnection != null){
            UserDevice userDevice = mDatabaseHelper.getUserDevice(device.getMac());
            if (userDevice != null) {
                String topic = getStateTopic(userDevice.getToken(), userDevice.getDeviceType());
                mMqttConnection.unsubscribeTopic(topic);
            }
        }
    }

    public void disconnectMqtt() {
        // Unsubscribes the state topic of every undeleted device before closing the session. The
        // field still holds the disconnected connection afterwards, so getMqttConnection does not
        // return null.
        List<UserDevice> mqttDevices = mDatabaseHelper.getUndeletedUserDevices();

        if (mMqttConnection != null) {
            for (UserDevice device : mqttDevices) {
                String topic = getStateTopic(device.getToken(), device.getDeviceType());
                mMqttConnection.unsubscribeTopic(topic);
            }
            mMqttConnection.disconnect();
        }
    }

    /**
     * The concurrent map allows removing each key while iterating. A session already removed by
     * disconnect on another thread yields null here and is skipped.
     */
    public void disconnectAllDevices() {
        if (mUdpConnections != null) {
            for (String mac : mUdpConnections.keySet()) {
                UdpConnection connection = mUdpConnections.remove(mac);

                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    /**
     * Because the notification id is fixed, a second reset notification replaces the first instead
     * of stacking. Tapping it opens MainActivity in a fresh task, and FLAG_CANCEL_CURRENT with
     * request code 1 replaces any earlier pending intent for that launch.
     */
    private void notifyUser(UserDevice userDevice) {
        final int notificationId = 1;

        Intent resultIntent = new Intent(mContext, MainActivity.class);
        int requestCode = 1;
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(mContext, requestCode, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Built on the "default" channel id. Auto-cancel removes the notification once it is
        // tapped.
        Notification notification = new NotificationCompat.Builder(mContext, "default")
                .setLights(Color.RED, 1000, 300)
                .setVibrate(new long[]{500, 300, 500})
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(userDevice.getTitle())
                .setContentText(mContext.getString(R.string.device_was_resetted))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setGroup(mContext.getPackageName())
                .setSound(sound)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case no notification is shown.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Requires connectMqtt to have created mMqttConnection first, because setCommandListener calls
     * that connection directly.
     */
    public void setCommandListeners() {
        List<UserDevice> mqttDevices = mDatabaseHelper.getUndeletedUserDevices();
        for (final UserDevice device : mqttDevices) {
            setCommandListener(device);
        }
    }

    @Nullable
    public UdpConnection getConnection(DiscoveredDevice device) {
        // Returns null until the device's handshake has completed, and again after disconnect or a
        // reset.
        return mUdpConnections.keySet().contains(device.getMac()) ? mUdpConnections.get(device.getMac()) : null;
    }

    @Nullable
    public UdpConnection getConnection(String mac) {
        return mUdpConnections.containsKey(mac) ? mUdpConnections.get(mac) : null;
    }

    @Nullable
    public MqttConnection getMqttConnection() {
        return mMqttConnection;
    }

    /**
     * Builds base/type/tokenhex/state/# with the token hex in lowercase. For example, device type
     * 5 with token bytes 0xAB 0x01 gives base/5/ab01/state/#, and the # wildcard covers every
     * subtopic under state.
     */
    private String getStateTopic(byte[] token, int deviceType) {
        String tokenHex = ByteUtils.bytesToHex(token).toLowerCase();
        String baseTopic = mBaseTopic + deviceType + "/" + tokenHex + "/";

        return baseTopic + "state/#";
    }

    /**
     * Uses the same prefix as the state topic but ends in control/; sendCommand appends the
     * command's own topic to it.
     */
    private String getControlTopic(byte[] token, int deviceType) {
        String tokenHex = ByteUtils.bytesToHex(token).toLowerCase();
        String baseTopic = mBaseTopic + deviceType + "/" + tokenHex + "/";

        return baseTopic + "control/";
    }

    /**
     * isLocal takes priority over isOnline, so a local device goes over UDP even when it is also
     * online. A local device whose handshake has not finished, or a device that is neither local
     * nor online, drops the command with only a log line.
     */
    public void sendCommand(DiscoveredDevice device, Command command) {
        if (device.isLocal) {
            Log.i(TAG, "Command sent from UDP: " + command.toString());
            UdpConnection connection = getConnection(device.macAddress.asHex());

            if (connection != null) {
                connection.send(command.getType(), command.getBytes());
            }

        } else if (device.isOnline) {
            Log.i(TAG, "Command sent from MQTT: " + command.toString());

            MqttConnection mqttConnection = getMqttConnection();
            UserDevice userDevice = mDatabaseHelper.getUserDevice(device.getMac());

            if (mqttConnection != null) {
                // The token comes from the stored device record, while the type comes from the
                // discovered device object.
                String topic = getControlTopic(userDevice.getToken(), device.deviceType);
                topic += command.getTopic();

                // QoS 0 publishes at most once with no retry. The delivery callback only logs the
                // status, so the caller gets no result.
                mqttConnection.publishData(command.getMqttBytes(), topic, MqttQos.QOS0, new MqttMessageDeliveryCallback() {
                    @Override
                    public void statusChanged(MessageDeliveryStatus status, Object param) {
                        Log.i(TAG, "Status: " + status.toString());
                    }
                }, null);
            }

        } else {
            Log.i(TAG, "Command not sent: " + command.toString());
        }

    }

    /**
     * Each stored device gets its own subscription and callback. The captured userDevice tells
     * which device a message belongs to, so the token in the topic is never looked up.
     */
    private void setCommandListener(final UserDevice userDevice) {
        String topic = getStateTopic(userDevice.getToken(), userDevice.getDeviceType());

        mMqttConnection.subscribeToTopic(topic, MqttQos.QOS0, new MqttNewMessageCallback() {
            @Override
            public void onMessageArrived(String topic, byte[] payload) {
                Log.i(TAG, "Message arrived to topic: " + topic);

                // strip the "<base>/<type>/<token>/" prefix
                Pattern pattern = Pattern.compile("([\\w]+\\/){3}", Pattern.CASE_INSENSITIVE);
                // Each match unit is one run of word characters followed by a slash, three in a
                // row, so base/5/ab01/state/temp is reduced to state/temp.
                Matcher matcher = pattern.matcher(topic);
                if (!matcher.find()) {
                    Log.e(TAG, "Wrong topic: " + topic);
                    return;
                }

                // replace removes every occurrence of the matched text in the topic, not only the
                // leading one.
                topic = topic.replace(matcher.group(), "");

                // parseMqttCommand returns null for anything outside state/, and such messages are
                // dropped without a log entry.
                Command command = parseMqttCommand(topic, payload);

                if (command != null) {
                    // A message on the connect topic is a connection report, so it goes to the
                    // discovery listeners instead of the per-device command callback.
                    if (command.getTopic().equals(CmdMqttIsConnect.TOPIC)) {
                        CmdMqttIsConnect pingCommand = new CmdMqttIsConnect();
                        pingCommand.parseMqttBytes(command.getMqttBytes());

                        DiscoveredDevice device = new DiscoveredDevice();
                        device.deviceType = (short) userDevice.getDeviceType();
                        device.macAddress = new MacAddress(userDevice.getMac());
                        device.token = new DeviceToken(userDevice.getToken());
                        device.isOnline = true;

                        if (mMqttDiscoveryCallbacks == null) return;

                        for (MqttDiscoveryCallback c : mMqttDiscoveryCallbacks) {
                            // report the device's connection state
                            if (pingCommand.isConnected()) {
                                // A connected report marks the device as found and any other
                                // report marks it as lost, for every registered discovery
                                // listener.
                                c.onDeviceFound(device);
                            } else {
                                c.onDeviceLost(device);
                            }

                        }
                    } else {
                        Log.i(TAG, "command!! = " + command.getTopic());
                        // Other state messages go to the single command callback registered for
                        // this device's MAC; without one, they are dropped.
                        MqttCommandCallback callback = mMqttCallbacks.get(userDevice.getMac());

                        if (callback != null) {
                            callback.onCommand(command.getTopic(), command.getMqttBytes());
                        }
                    }
                }
            }
        });
    }

    /**
     * Expects the topic remainder after the device prefix. The first slash-terminated segment must
     * start with "state"; it is cut out and the rest becomes the command type, so state/temp with
     * payload P becomes an AbstractCommand of type temp carrying P. It returns null when there is
     * no such segment or when the segment is something else, such as control/.
     */
    public Command parseMqttCommand(String commandType, byte[] data) {
        Command parsedCommand = null;
        Pattern pattern = Pattern.compile("([\\w]+\\/){1}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(commandType);

        if (matcher.find()) {
            String state = matcher.group(0);

            if (state.startsWith("state")) {
                commandType = commandType.replace(matcher.group(0), "");
                Log.i(TAG, "CommandType: " + commandType);

                parsedCommand = new AbstractCommand(commandType, data);
            }

        } else {
            Log.e(TAG, "Wrong commandType: " + commandType);
        }

        return parsedCommand;
    }

    /**
     * Returns a promise that resolves after the merge and any upload finish, or rejects with the
     * error from either server call. For each MAC the side with the newer last-modified time wins.
     * Local changes go straight to the database, and server changes are collected and saved in one
     * batch.
     */
    public Promise syncDevices() {
        final Promise p = new Promise();
        // #1
        // get data from the server and prepare it (list of devices)

        Api.INSTANCE.deviceList()
                .then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object data) {

                        List<SyncleoSyncedDeviceRecord> devicesOnServer = (List<SyncleoSyncedDeviceRecord>) data;

                        // Prepare server devices
                        Map<MacAddress, SyncleoSyncedDeviceRecord> serverDevices = new HashMap<>();
                        for (SyncleoSyncedDeviceRecord record : devicesOnServer) {
                            // If the server lists the same MAC twice, the later record overwrites
                            // the earlier one in this map.
                            serverDevices.put(new MacAddress(record.getMacAddress()), record);
                        }

                        // #2
                        // get all data from the user_devices table
                        List<UserDevice> userDevicesList = mDatabaseHelper.getAllUserDevices();

                        // Prepare local storage devices
                        Map<MacAddress, UserDevice> localDevices = new HashMap<>();
                        for (UserDevice ud : userDevicesList) {
                            // Virtual demo devices are kept out of the merge, so they are never
                            // uploaded or overwritten from the server.
                            if (!ud.isVirtual()) {
                                localDevices.put(new MacAddress(ud.getMac()), ud);
                            }
                        }

                        // #3
                        // Get list of all mac addresses of local and server devices
                        List<MacAddress> serverMacAddresses = new ArrayList<>();
                        serverMacAddresses.addAll(serverDevices.keySet());

                        Set<MacAddress> allMacAddresses = new HashSet<>();
                        allMacAddresses.addAll(localDevices.keySet());
                        // The union of both key sets gives each MAC once, whichever side holds it.
                        allMacAddresses.addAll(serverMacAddresses);

                        List<SyncleoSyncedDeviceRecord> syncThem = new ArrayList<>();

                        // compare last modified time of the server record and the local device
                        // if server record is newer - change data on local storage
                        // else update syncThem with data from local storage
                        for (MacAddress mac : allMacAddresses) {
                            UserDevice localDev = localDevices.get(mac);
                            SyncleoSyncedDeviceRecord serverDev = serverDevices.get(mac);

                            // If neither the remote record nor the local device is alive
                            // - skipping this address
                            if ((localDev == null || localDev.isDeleted()) && (serverDev == null || serverDev.isDeleted()))
                                continue;

                            // If remote record does not exist
                            // - creating remote record from local device
                            if (serverDev == null) {
                                // The skip check above guarantees that localDev is non-null and
                                // not deleted here, so the new server record is built from a live
                                // local device and keeps its last-modified time.
                                SyncleoSyncedDeviceRecord newServerDevice = new SyncleoSyncedDeviceRecord();
                                newServerDevice.setMacAddress(localDev.getMac());
                                newServerDevice.setToken(ByteUtils.bytesToHex(localDev.getToken()));
                                newServerDevice.setVendor(localDev.getDeviceVendor());
                                newServerDevice.setType(localDev.getDeviceType());
                                newServerDevice.setName(localDev.getTitle());
                                Log.i("DevMgr", "Local device 1: " + localDev.getLastModified());
                                newServerDevice.setLastModified(localDev.getLastModified());
                                Log.i("DevMgr", "API device 1: " + newServerDevice.getLastModified());
                                syncThem.add(newServerDevice);

                                // If remote device is exists and local not
                                // - creating local record
                            } else if (localDev == null) {
                                // Likewise, serverDev is present and not deleted here, so the
                                // local copy is created live with the server's time, and nothing
                                // is uploaded for it.
                                UserDevice newUserDevice = new UserDevice();
                                newUserDevice.setMac(serverDev.getMacAddress());
                                newUserDevice.setTitle(serverDev.getName());
                                newUserDevice.setDeviceVendor(serverDev.getVendor());
                                newUserDevice.setDeviceType(serverDev.getType());
                                newUserDevice.setToken(ByteUtils.hexToBytes(serverDev.getToken()));
                                newUserDevice.setDeleted(false);
                                Log.i("DevMgr", "Server device 2: " + serverDev.getLastModified());
                                newUserDevice.setLastModified(serverDev.getLastModified());
                                Log.i("DevMgr", "User device 2: " + newUserDevice.getLastModified());
                                mDatabaseHelper.addUserDevice(newUserDevice);

                                // Both exist - the newer side wins
                            } else {
                                // normalize timestamps to seconds
                                long serverTime = serverDev.getLastModified().getTime();
                                // The digit count decides the unit: 19 digits are treated as
                                // nanoseconds, 16 as microseconds and 13 as milliseconds, and each
                                // is reduced to seconds, so 1500000000000 becomes 1500000000. The
                                // checks test the original string, so at most one division
                                // applies, and other lengths are left unchanged.
                                String currentServerTime = String.valueOf(serverTime);
                                if (currentServerTime.length() == 19) {
                                    serverTime = (((serverTime / 1000) / 1000) / 1000);
                                }
                                if (currentServerTime.length() == 16) {
                                    serverTime = ((serverTime / 1000) / 1000);
                                }
                                if (currentServerTime.length() == 13) {
                                    serverTime = (serverTime / 1000);
                                }


                                // The local time is normalised the same way, so both sides are
                                // compared in seconds.
                                long localTime = localDev.getLastModified().getTime();
                                String currentLocalTime = String.valueOf(localTime);
                                if (currentLocalTime.length() == 19) {
                                    localTime = (((localTime / 1000) / 1000) / 1000);
                                }
                                if (currentLocalTime.length() == 16) {
                                    localTime = ((localTime / 1000) / 1000);
                                }
                                if (currentLocalTime.length() == 13) {
                                    localTime = (localTime / 1000);
                                }

                                Log.e("DevMgr", "serverTime: " + serverTime + " / " + "localTime: " + localTime);

                                // updating local device
                                if (serverTime > localTime) {
                                    // The server is strictly newer here, so the local record takes
                                    // the server's time and state. Equal seconds fall to the else
                                    // branch, so a tie favours the local copy.
                                    localDev.setLastModified(serverDev.getLastModified());

                                    // A server-side deletion is copied only as the deleted flag,
                                    // and the other local fields stay as they were.
                                    if (serverDev.isDeleted()) {
                                        localDev.setDeleted(true);
                                        mDatabaseHelper.addUserDevice(localDev);
                                    } else {
                                        localDev.setDeleted(false);
                                        // Each field is copied only when it differs, and the
                                        // record is then saved once. The token is compared as
                                        // bytes after decoding the server's hex.
                                        if (!localDev.getTitle().equals(serverDev.getName())) {
                                            localDev.setTitle(serverDev.getName());
                                        }

                                        if (!localDev.getDeviceVendor().equals(serverDev.getVendor())) {
                                            localDev.setDeviceVendor(serverDev.getVendor());
                                        }

                                        if (localDev.getDeviceType() != serverDev.getType()) {
                                            localDev.setDeviceType(serverDev.getType());
                                        }

                                        if (!Arrays.equals(localDev.getToken(), ByteUtils.hexToBytes(serverDev.getToken()))) {
                                            localDev.setToken(ByteUtils.hexToBytes(serverDev.getToken()));
                                        }
                                        mDatabaseHelper.addUserDevice(localDev);
                                    }

                                    // updating server device
                                } else {
                                    // The local copy is newer or equal here, so the server record
                                    // first takes the local deleted flag and time before the code
                                    // decides whether to upload it.
                                    serverDev.setDeleted(localDev.isDeleted());

                                    serverDev.setLastModified(localDev.getLastModified());

                                    // saving current record
                                    if (localDev.isDeleted()) {
                                        // A local deletion is always uploaded so the server learns
                                        // of it.
                                        syncThem.add(serverDev);
                                        // if local device is alive and unchanged - skipping it
                                    } else if (localDev.getDeviceVendor().equalsIgnoreCase(serverDev.getVendor()) &&
                                            localDev.getDeviceType() == serverDev.getType() &&
                                            Arrays.equals(localDev.getToken(), ByteUtils.hexToBytes(serverDev.getToken())) &&
                                            localDev.getTitle().equals(serverDev.getName())) {
                                        // When vendor (case ignored), type, token and name already
                                        // match, the record is left out of the upload.
                                        continue;

                                        // preparing data and adding it to the list
                                    } else {
                                        // Otherwise the local fields overwrite the server record,
                                        // with the token re-encoded as hex, and the record joins
                                        // the upload.
                                        serverDev.setMacAddress(localDev.getMac());
                                        serverDev.setType(localDev.getDeviceType());
                                        serverDev.setToken(ByteUtils.bytesToHex(localDev.getToken()));
                                        serverDev.setName(localDev.getTitle());
                                        serverDev.setVendor(localDev.getDeviceVendor());

                                        syncThem.add(serverDev);
                                    }
                                }
                            }
                        }
                        // #4
                        // update list on server with list from local storage
                        if (!syncThem.isEmpty()) {
                            // Returning the save promise lets the next then receive its result.
                            // When there is nothing to upload, p is resolved at once instead.
                            return Api.INSTANCE.saveDevices(syncThem);
                        } else {
                            return p.resolve(null);
                        }
                    }
                }).then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object data) {
                        // Resolves the outer promise with the save result, completing the chain
                        // for the caller.
                        p.resolve(data);
                        return null;
                    }
                }).error(new Promise.OnErrorListener() {
                    @Override
                    public void onError(final Object errorData) {
                        // An error from deviceList or saveDevices rejects the promise handed back
                        // to the caller.
                        p.reject(errorData);
                    }
                });
        return p;
    }

    /**
     * Handles a push payload: a sync runs only when its source and dataset match fixed values and
     * its identity and identity pool match the SDK's current ones. After a successful sync, a
     * DeviceSyncPushReceived event is posted on the default EventBus so subscribers can refresh.
     * Any exception is caught and printed, including one from a missing key read as null or a
     * non-String value, so a malformed push never reaches the caller.
     */
    public void pushSyncDevices(Map extra) {
        String source = (String) extra.get("source");
        String identityPoolId = (String) extra.get("identityPoolId");
        String identity = (String) extra.get("identityId");
        String datasetName = (String) extra.get("datasetName");

        try {
            if (source.equals("cognito-sync") &&
                    identity.equals(SyncleoSDK.getInstance().getIdentity()) &&
                    identityPoolId.equals(SyncleoSDK.getInstance().getIdentityPoolId()) &&
                    datasetName.equals("devices")) {
                syncDevices().then(new Promise.OnSuccessListener() {
                    @Override
                    public Object onSuccess(Object object) {
                        EventBus.getDefault().post(new DeviceSyncPushReceived());
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a demo device only when no device of that type exists at all, real or virtual, so
     * repeated calls create at most one. It gets a random token and MAC, local and virtual flags,
     * a fixed vendor name and a title made from the model name plus " Demo".
     */
    public void addVirtualDevice(int deviceType) {
        List<UserDevice> userDevices = mDatabaseHelper.getAllUserDevicesByType(deviceType);
        if (userDevices != null && userDevices.size() > 0) {
            return;
        }

        UserDevice virtualDevice = new UserDevice();
        virtualDevice.setLocal(true);
        virtualDevice.setVirtual(true);
        virtualDevice.setTitle(DeviceUtils.getDeviceModelByType(deviceType) + " Demo");
        virtualDevice.setToken(DeviceUtils.randomToken());
        virtualDevice.setMac(DeviceUtils.randomMacAddress());
        virtualDevice.setDeviceType(deviceType);
        virtualDevice.setDeviceVendor("Gourmia");

        mDatabaseHelper.addUserDevice(virtualDevice);
    }

    public void removeVirtualDevice(int deviceType) {
        // Removes only the virtual devices of this type; real devices of the same type stay.
        List<UserDevice> userDevices = mDatabaseHelper.getAllVirtualUserDevicesByType(deviceType);
        mDatabaseHelper.removeUserDevices(userDevices);
    }
}
