package com.gardaria.gourmia.api;

import android.content.Context;

import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.gourmia.ui.auth.CloudSteps;
import com.gardaria.gourmia.utils.Promise;
import com.gardaria.syncleolib.utils.ByteUtils;
import com.gardaria.syncleosdk.models.SyncleoSyncedDeviceRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import static com.gardaria.gourmia.AppScreens.await;
import static com.gardaria.gourmia.AppScreens.fromWelcome;
import static com.gardaria.gourmia.AppScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest extends CloudSteps {
    private static final String TOKEN = "00112233445566778899aabbccddeeff";
    private Context app;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        cloud.addUser("sam", "sam@example.com", "Sam-pass1");
    }

    @Test
    public void aSecondPhoneOnTheSameAccountGetsTheSameList() throws Exception {
        signInSam();
        db.addUserDevice(device("a1b2c3d4e5f6", "Kitchen kettle", 9, 1000, false));
        db.addUserDevice(device("a1b2c3d4e5f7", "Pressure cooker", 10, 1000, false));
        sync();
        Map<String, String> onServer = cloud.dataset(cloud.identityOf("sam"), "devices");
        assertEquals(2, onServer.size());
        assertTrue(onServer.get("a1b2c3d4e5f6").contains("Kitchen kettle"));

        // The second phone: nothing stored, the same account, signed in from the welcome screen;
        // the home list opens once the calls sign-in starts have settled, so its sync races none.
        db.clear();
        app.getSharedPreferences("SyncleoCustomerSupport", Context.MODE_PRIVATE).edit().clear().commit();
        WelcomeActivity welcome = CloudSteps.signIn("sam", "Sam-pass1");
        awaitSignInSettled("sam");
        ActivityController<MainActivity> main = fromWelcome(welcome);
        await("home list synced", () -> row(main.get(), "Kitchen kettle") != null && row(main.get(), "Pressure cooker") != null);
        main.pause().stop().destroy();
        UserDevice kettle = db.getUserDevice("a1b2c3d4e5f6");
        assertEquals("Kitchen kettle", kettle.getTitle());
        assertEquals(9, kettle.getDeviceType());
        assertEquals(TOKEN, ByteUtils.bytesToHex(kettle.getToken()).toLowerCase());
        assertEquals("Pressure cooker", db.getUserDevice("a1b2c3d4e5f7").getTitle());
        assertEquals(2, db.getUndeletedUserDevices().size());
    }

    @Test
    public void theNewerSideWinsByMacAndDeletionsAreKept() throws Exception {
        signInSam();
        String id = cloud.identityOf("sam");
        long t = System.currentTimeMillis() / 1000 - 10000;
        db.addUserDevice(device("aa0000000001", "Only here", 9, t, false));
        cloud.putRecord(id, "devices", "aa0000000002", value("Only there", 10), t);
        db.addUserDevice(device("aa0000000003", "Old local", 9, t, false));
        cloud.putRecord(id, "devices", "aa0000000003", value("New remote", 9), t + 100);
        db.addUserDevice(device("aa0000000004", "New local", 9, t + 100, false));
        cloud.putRecord(id, "devices", "aa0000000004", value("Old remote", 9), t);
        db.addUserDevice(device("aa0000000005", "Deleted here", 9, t + 100, true));
        cloud.putRecord(id, "devices", "aa0000000005", value("Deleted here", 9), t);
        db.addUserDevice(device("aa0000000006", "Deleted there", 9, t, false));
        cloud.putRecord(id, "devices", "aa0000000006", null, t + 100);
        db.addUserDevice(device("aa0000000007", "Same", 9, t, false));
        cloud.putRecord(id, "devices", "aa0000000007", value("Same", 9), t);
        db.addUserDevice(device("aa0000000008", "Gone before", 9, t, true));

        sync();

        Map<String, String> onServer = cloud.dataset(id, "devices");
        assertTrue(onServer.get("aa0000000001").contains("Only here"));
        assertEquals("Only there", db.getUserDevice("aa0000000002").getTitle());
        assertEquals("New remote", db.getUserDevice("aa0000000003").getTitle());
        assertTrue(onServer.get("aa0000000004").contains("New local"));
        assertTrue(onServer.containsKey("aa0000000005"));
        assertNull(onServer.get("aa0000000005"));
        assertNull(db.getUserDevice("aa0000000006"));
        assertTrue(deviceRow("aa0000000006").isDeleted());
        assertEquals(1, cloud.syncCount(id, "devices", "aa0000000007"));
        assertFalse(onServer.containsKey("aa0000000008"));
    }

    @Test
    public void savingBeforeAnyListFetchesTheSyncSessionFirst() throws Exception {
        signInSam();
        SyncleoSyncedDeviceRecord record = new SyncleoSyncedDeviceRecord();
        record.setMacAddress("a1b2c3d4e5f6");
        record.setVendor("Gourmia");
        record.setType(9);
        record.setToken(TOKEN);
        record.setName("Kitchen kettle");
        record.setLastModified(new Date());
        settle(Api.INSTANCE.saveDevices(Collections.singletonList(record)));
        assertTrue(cloud.dataset(cloud.identityOf("sam"), "devices").get("a1b2c3d4e5f6").contains("Kitchen kettle"));
    }

    /** Signs in, then waits until the signed-in identity is known and the calls sign-in starts have stopped. */
    private void signInSam() throws Exception {
        CloudSteps.signIn("sam", "Sam-pass1");
        awaitSignInSettled("sam");
    }

    private void sync() throws Exception {
        settle(DeviceManager.getInstance(app).syncDevices());
    }

    /** Waits for the promise; fails with its error when it is rejected. */
    private static void settle(Promise p) throws Exception {
        Object[] outcome = new Object[2];
        p.then(data -> outcome[0] = "resolved").error(e -> outcome[1] = e == null ? "rejected" : e);
        await("promise settled", () -> outcome[0] != null || outcome[1] != null);
        if (outcome[1] != null) {
            Object e = outcome[1];
            throw new AssertionError("rejected: " + (e instanceof com.gardaria.syncleosdk.utils.SyncleoError
                    ? ((com.gardaria.syncleosdk.utils.SyncleoError) e).userInfo + " " + ((com.gardaria.syncleosdk.utils.SyncleoError) e).exception : e));
        }
    }

    private UserDevice deviceRow(String mac) {
        for (UserDevice d : db.getAllUserDevices()) if (d.getMac().equals(mac)) return d;
        return null;
    }

    private static UserDevice device(String mac, String title, int type, long modifiedSeconds, boolean deleted) {
        UserDevice d = new UserDevice(mac, ByteUtils.hexToBytes(TOKEN), type);
        d.setTitle(title);
        d.setDeviceVendor("Gourmia");
        d.setLastModified(new Date(modifiedSeconds * 1000));
        d.setDeleted(deleted);
        return d;
    }

    private static String value(String name, int type) {
        return "{\"vendor\":\"Gourmia\",\"type\":" + type + ",\"token\":\"" + TOKEN + "\",\"name\":\"" + name + "\"}";
    }
}
