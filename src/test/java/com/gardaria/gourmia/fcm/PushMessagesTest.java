package com.gardaria.gourmia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceSyncPushReceived;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.auth.CloudSteps;
import com.gardaria.syncleolib.utils.ByteUtils;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static com.gardaria.gourmia.AppScreens.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest extends CloudSteps {
    private static final String KETTLE = "0123456789abcdef0123456789abcdef";
    private static final String COOKER = "fedcba9876543210fedcba9876543210";
    private Context app;
    private AppFirebaseMessagingService service;
    private NotificationManager notifications;
    private int syncEvents;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.addUserDevice(device("a1b2c3d4e5f6", KETTLE, 9, "Kettle"));
        db.addUserDevice(device("a1b2c3d4e5f7", COOKER, 10, "Pressure cooker"));
        service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void alarmReadyLearningAndPlainPushesShowTheirNotification() {
        receive(data("category", "ALARM", "token", KETTLE));
        assertShown("Kettle", app.getString(R.string.temperature_is_reached));
        receive(data("category", "ALARM", "token", COOKER));
        assertShown("Pressure cooker", app.getString(R.string.pressure_is_reached));
        receive(data("category", "READY", "token", COOKER));
        assertShown("Pressure cooker", app.getString(R.string.push_message_ready));

        receive(data("category", "MACHINE_LEARNING", "message", "{\"title\":\"Coffee time?\",\"text\":\"You brew at 7\",\"action\":\"brew\"}"));
        assertShown("Coffee time?", "You brew at 7");
        Notification learning = shadowOf(notifications).getNotification(1);
        assertEquals("brew", shadowOf(learning.contentIntent).getSavedIntent().getAction());

        service.onMessageReceived(new RemoteMessage(new HashMap<String, String>(), "Hello", "From support"));
        assertShown("Hello", "From support");
    }

    @Test
    public void errorsProgressAndUnknownDevicesFollowTheirRules() {
        receive(data("category", "DEVICE_ERROR", "token", KETTLE, "error_code", "5"));
        assertShown("Kettle", app.getString(R.string.low_water));
        receive(data("category", "DEVICE_ERROR", "token", KETTLE, "error_code", "3"));
        assertShown("Kettle", "Device error: E03");

        notifications.cancelAll();
        receive(data("category", "DEVICE_ERROR", "token", COOKER, "error_code", "3"));
        receive(data("category", "SHOW_PROGRESS", "token", KETTLE));
        receive(data("category", "ALARM", "token", "00000000000000000000000000000000"));
        assertEquals(0, shadowOf(notifications).size());

        // A push for a device this phone doesn't have is not told as the kettle's, the device of the last one.
        receive(data("category", "ALARM", "token", KETTLE));
        receive(data("category", "READY", "token", "00000000000000000000000000000000"));
        assertShown(app.getString(R.string.app_name), app.getString(R.string.push_message_ready));
    }

    @Test
    public void syncPushesRunTheDeviceSyncForThisIdentityOnly() throws Exception {
        String identity = SyncleoSDK.getInstance().getIdentity();
        String pool = SyncleoSDK.getInstance().getIdentityPoolId();
        EventBus.getDefault().register(this);
        try {
            long lists = listRecords();
            receive(data("source", "cognito-sync", "identityPoolId", pool, "identityId", "eu-west-1:someone-else",
                    "datasetName", "devices", "syncCount", "1"));
            cloud.putRecord(identity, "devices", "bb0000000002", value("Shared kettle"), 1700000000L);
            receive(data("source", "cognito-sync", "identityPoolId", pool, "identityId", identity,
                    "datasetName", "devices", "syncCount", "1"));
            DatabaseHelper db = DatabaseHelper.getInstance(app);
            await("synced", () -> db.getUserDevice("bb0000000002") != null && syncEvents == 1);
            assertEquals("Shared kettle", db.getUserDevice("bb0000000002").getTitle());
            assertEquals(lists + 1, listRecords());

            cloud.putRecord(identity, "devices", "bb0000000003", value("New toaster"), 1700000000L);
            receive(data("category", "DEVICE_LIST_CHANGED"));
            // the list is told once the sync has stored the new device
            await("list changed synced", () -> syncEvents == 2);
            assertEquals("New toaster", db.getUserDevice("bb0000000003").getTitle());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onSync(DeviceSyncPushReceived event) {
        syncEvents++;
    }

    private long listRecords() {
        synchronized (cloud.calls) {
            return cloud.calls.stream().filter("ListRecords"::equals).count();
        }
    }

    private void receive(Map<String, String> data) {
        service.onMessageReceived(new RemoteMessage(data, null, null));
    }

    private void assertShown(String title, String text) {
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("default", n.getChannelId());
    }

    private static Map<String, String> data(String... pairs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return m;
    }

    private static UserDevice device(String mac, String token, int type, String title) {
        UserDevice d = new UserDevice(mac, ByteUtils.hexToBytes(token), type);
        d.setTitle(title);
        d.setDeviceVendor("Gourmia");
        return d;
    }

    private static String value(String name) {
        return "{\"vendor\":\"Gourmia\",\"type\":9,\"token\":\"" + KETTLE + "\",\"name\":\"" + name + "\"}";
    }
}
