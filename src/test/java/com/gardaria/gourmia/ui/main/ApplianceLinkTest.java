package com.gardaria.gourmia.ui.main;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.GourmiaApplication;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.ui.main.devices.cooker.CookerCookFragment;
import com.gardaria.gourmia.ui.main.devices.cooker.CookerManualFragment;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.Mosquitto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.gardaria.gourmia.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appliance link run by MainActivity: discovery, the local session, MQTT, and states on the home list and screens. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceLinkTest {
    private static final String MAC = "a1b2c3d4e5f6", TOKEN = "00112233445566778899aabbccddeeff";
    private Appliance appliance;
    private ActivityController<MainActivity> main;
    private Mosquitto broker;

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) main.pause().stop().destroy();
        if (appliance != null) appliance.close();
        if (broker != null) broker.close();
    }

    @Test
    public void applianceOnTheLanIsConnectedAndShowsItsState() throws Exception {
        appliance = appliance(21, MAC, TOKEN);
        store(appliance, "Kitchen cooker");
        int port = freePort();
        Config.INSTANCE.setDiscoveryPort(port);
        MainActivity screen = (main = fromWelcome(R.id.action_skip)).get();
        assertEquals(screen.getString(R.string.offline), text(row(screen, "Kitchen cooker"), R.id.status));

        appliance.start(port);
        // the handshake was answered, and the time sync followed: the clock of now
        await("time sync", () -> appliance.state.containsKey(0x80));
        long clock = ByteBuffer.wrap(appliance.state.get(0x80)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - clock) < 60);
        await("online", () -> screen.getString(R.string.ready).equals(text(row(screen, "Kitchen cooker"), R.id.status)));
        assertTrue(screen.getDiscoveredDevices().get(MAC).isLocal);

        appliance.push(1, new byte[]{6}); // started on its own panel
        await("cooking", () -> screen.getString(R.string.cooking_manual_program).equals(text(row(screen, "Kitchen cooker"), R.id.status)));

        assertTrue(GourmiaApplication.isActivityRunning());
        main.pause();
        assertFalse(GourmiaApplication.isActivityRunning());
        appliance.state.remove(0x80);
        main.resume();
        await("connected again", () -> appliance.state.containsKey(0x80));
    }

    @Test
    public void applianceThatIsNotTheUsersIsFoundButNotConnected() throws Exception {
        appliance = appliance(21, MAC, TOKEN);
        Config.INSTANCE.setDiscoveryPort(appliance.start(0));
        MainActivity screen = (main = fromWelcome(R.id.action_skip)).get();

        await("found", () -> screen.getDiscoveredDevices().containsKey(MAC));
        Thread.sleep(1000);
        idle();
        assertEquals(0, appliance.sessionCount());
        assertFalse(appliance.state.containsKey(0x80));
    }

    @Test
    public void resetApplianceIsMarkedDeletedAndTheUserIsTold() throws Exception {
        appliance = appliance(21, MAC, TOKEN);
        appliance.reset = true;
        store(appliance, "Kitchen cooker");
        Config.INSTANCE.setDiscoveryPort(appliance.start(0));
        MainActivity screen = (main = fromWelcome(R.id.action_skip)).get();

        await("removed", () -> row(screen, "Kitchen cooker") == null);
        assertTrue(DatabaseHelper.getInstance(screen).getAllUserDevices().get(0).isDeleted());
        Dialog told = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.device_was_resetted), message(told));
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notified", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Kitchen cooker", shadowOf(notification).getContentTitle().toString());
        assertEquals(screen.getString(R.string.device_was_resetted), shadowOf(notification).getContentText().toString());
        assertFalse(appliance.state.containsKey(0x80)); // not connected: no time sync
    }

    @Test
    public void commandFromTheScreenReachesTheApplianceOnTheLanAndItsStateOpensTheProgress() throws Exception {
        appliance = appliance(21, MAC, TOKEN);
        appliance.echo = true;
        store(appliance, "Kitchen cooker");
        Config.INSTANCE.setDiscoveryPort(appliance.start(0));
        MainActivity screen = (main = fromWelcome(R.id.action_skip)).get();
        await("time sync", () -> appliance.state.containsKey(0x80));

        row(screen, "Kitchen cooker").performClick();
        await("manual", () -> current(screen) instanceof CookerManualFragment);
        menu(screen, R.id.action_cook);
        await("mode", () -> appliance.state.containsKey(1));
        assertNotEquals(0, appliance.state.get(1)[0]);
        await("progress", () -> current(screen) instanceof CookerCookFragment);
    }

    @Test
    public void overMqttTheApplianceIsOnlineAndACommandFromItsScreenComesBackAsItsState() throws Exception {
        broker = new Mosquitto();
        Config.INSTANCE.setMqttBroker(broker.uri);
        appliance = appliance(21, MAC, TOKEN);
        appliance.connectMqtt(broker.uri, Config.INSTANCE.getGormiaVendor().mqttBase);
        store(appliance, "Cabin cooker");
        MainActivity screen = (main = fromWelcome(R.id.action_skip)).get();
        await("online", () -> screen.getString(R.string.ready).equals(text(row(screen, "Cabin cooker"), R.id.status)));
        assertTrue(screen.getDiscoveredDevices().get(MAC).isOnline);

        row(screen, "Cabin cooker").performClick();
        await("manual", () -> current(screen) instanceof CookerManualFragment);
        menu(screen, R.id.action_cook);
        await("progress", () -> current(screen) instanceof CookerCookFragment);
        assertNotEquals("0", new String(appliance.mqttState.get("mode")));
        assertTrue(appliance.mqttState.containsKey("time"));
        assertTrue(appliance.mqttState.containsKey("temp"));

        screen.onBackPressed();
        idle();
        appliance.close(); // its last will: state/error/connection "true"
        appliance = null;
        await("offline", () -> screen.getString(R.string.offline).equals(text(row(screen, "Cabin cooker"), R.id.status)));
    }
}
