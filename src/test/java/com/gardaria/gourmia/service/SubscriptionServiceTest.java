package com.gardaria.gourmia.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.fcm.AppFirebaseInstanceIDService;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.auth.CloudSteps;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Mosquitto;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.gardaria.gourmia.AppScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionServiceTest extends CloudSteps {
    private Mosquitto broker;
    private MqttClient listener;
    private ActivityController<MainActivity> main;
    private ServiceController<SubscriptionService> subscriptions;
    /** "topic payload-target_id payload-device_token" for each message under the push topic. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        broker = new Mosquitto();
        Config.INSTANCE.setMqttBroker(broker.uri);
        Config.INSTANCE.setInternetCheckUrl(cloud.url + "/generate_204");
        listener = listen(broker.uri);
    }

    /** A client of the broker that notes each message under the push topic in heard. */
    private MqttClient listen(String uri) throws Exception {
        MqttClient client = new MqttClient(uri, "push-listener", new MemoryPersistence());
        client.connect();
        client.subscribe("service/push/gourmia/#", (topic, message) -> {
            Map<?, ?> body = new Gson().fromJson(new String(message.getPayload()), Map.class);
            heard.add(topic + " " + body.get("target_id") + " " + body.get("device_token"));
        });
        return client;
    }

    @After
    public void tearDown() throws Exception {
        if (subscriptions != null) subscriptions.destroy();
        if (main != null) main.pause().stop().destroy();
        listener.disconnect();
        listener.close();
        broker.close();
    }

    @Test
    public void aNewTokenRegistersEveryDeviceAndUnregisteringDropsOneOrAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.addUserDevice(device("a1b2c3d4e5f6", "kettle-target"));
        db.addUserDevice(device("a1b2c3d4e5f7", "cooker-target"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        String token = FirebaseInstanceId.getInstance().getToken();

        Robolectric.buildService(AppFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        Intent register = started(app, SubscriptionService.ACTION_REGISTER_PUSH);
        subscriptions = Robolectric.buildService(SubscriptionService.class, register).create().startCommand(0, 1);
        await("both registered", () -> heard.size() == 2);
        assertTrue(heard.contains("service/push/gourmia/register kettle-target " + token));
        assertTrue(heard.contains("service/push/gourmia/register cooker-target " + token));

        heard.clear();
        SubscriptionService.unregisterPushForDevice(app, "cooker-target".getBytes());
        subscriptions.withIntent(started(app, SubscriptionService.ACTION_UNREGISTER_PUSH)).startCommand(0, 2);
        await("one unregistered", () -> heard.size() == 1);
        Thread.sleep(500);
        assertEquals(Collections.singletonList("service/push/gourmia/deregister cooker-target null"), heard);

        heard.clear();
        SubscriptionService.UnregisterAllPushes(app);
        subscriptions.withIntent(started(app, SubscriptionService.ACTION_UNREGISTER_PUSH)).startCommand(0, 3);
        await("all unregistered", () -> heard.size() == 2);
        assertTrue(heard.contains("service/push/gourmia/deregister kettle-target null"));
        assertTrue(heard.contains("service/push/gourmia/deregister cooker-target null"));
    }

    @Test
    public void aReconnectWhileAllDevicesWaitToBeUnregisteredLeavesThemToGoOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.addUserDevice(device("a1b2c3d4e5f6", "kettle-target"));
        db.addUserDevice(device("a1b2c3d4e5f7", "cooker-target"));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SubscriptionService.RegisterAllPushes(app);
        subscriptions = Robolectric.buildService(SubscriptionService.class, started(app, SubscriptionService.ACTION_REGISTER_PUSH)).create().startCommand(0, 1);
        await("both registered", () -> heard.size() == 2);

        heard.clear();
        SubscriptionService.UnregisterAllPushes(app);
        subscriptions.withIntent(started(app, SubscriptionService.ACTION_UNREGISTER_PUSH)).startCommand(0, 2);
        // the service's reconnect alarm goes off while the list waits for the internet check
        subscriptions.withIntent(new Intent(app, SubscriptionService.class).setAction(SubscriptionService.ACTION_RECONNECT)).startCommand(0, 3);
        await("all unregistered", () -> heard.size() == 2);
    }

    @Test
    public void anUnregisterMadeBeforeTheBrokerIsUpGoesOutOnceTheServiceReconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Mosquitto.freePort();
        Config.INSTANCE.setMqttBroker("tcp://127.0.0.1:" + port);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        subscriptions = Robolectric.buildService(SubscriptionService.class).create();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        await("first connect failed", () -> alarms.getNextScheduledAlarm() != null);

        SubscriptionService.unregisterPushForDevice(app, "cooker-target".getBytes());
        subscriptions.withIntent(started(app, SubscriptionService.ACTION_UNREGISTER_PUSH)).startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm[] reconnect = new ShadowAlarmManager.ScheduledAlarm[1];
        await("connect after the failed push failed", () -> (reconnect[0] = alarms.getNextScheduledAlarm()) != null);

        try (Mosquitto later = new Mosquitto(port)) {
            MqttClient laterListener = listen(later.uri);
            subscriptions.withIntent(shadowOf(reconnect[0].operation).getSavedIntent()).startCommand(0, 2);
            await("unregistered", () -> heard.size() == 1);
            assertEquals(Collections.singletonList("service/push/gourmia/deregister cooker-target null"), heard);
            laterListener.disconnect();
            laterListener.close();
        }
    }

    @Test
    public void aBrokerThatNeverAnswersFailsTheConnectWithinSecondsAndAReconnectIsSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket first = new Socket(); Socket second = new Socket()) {
            // its backlog full, the broker's host takes no new connection
            first.connect(silent.getLocalSocketAddress(), 1000);
            second.connect(silent.getLocalSocketAddress(), 1000);
            Config.INSTANCE.setMqttBroker("tcp://127.0.0.1:" + silent.getLocalPort());
            subscriptions = Robolectric.buildService(SubscriptionService.class).create();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            await("connect gave up", () -> alarms.getNextScheduledAlarm() != null, 30000);
        }
    }

    /** The next service intent the app started with this action. */
    private static Intent started(Application app, String action) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(next.getAction())) return next;
        }
        throw new AssertionError("not started: " + action);
    }

    private static UserDevice device(String mac, String target) {
        UserDevice d = new UserDevice(mac, new byte[16], 9);
        d.setTitle(target);
        d.setDeviceVendor("Gourmia");
        d.setCustomData(target);
        return d;
    }
}
