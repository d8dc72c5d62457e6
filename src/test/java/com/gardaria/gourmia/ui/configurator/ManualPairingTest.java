package com.gardaria.gourmia.ui.configurator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.configurator.dialog.PairDoneFragment;
import com.gardaria.gourmia.ui.configurator.dialog.PairInstructionDialogFragment;
import com.gardaria.gourmia.ui.configurator.dialog.PairingDialogFragment;
import com.gardaria.gourmia.ui.dialog.SetWifiDialogFragment;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.auth.CloudSteps;
import com.gardaria.stubs.CloudService;
import com.gardaria.stubs.PairingAppliance;
import com.gardaria.stubs.PairingAppliance.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.laidOut;
import static com.gardaria.gourmia.AppScreens.row;
import static com.gardaria.gourmia.AppScreens.text;
import static com.gardaria.gourmia.ui.configurator.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: pairing a new device found on the LAN, from home's "Add device". */
@RunWith(RobolectricTestRunner.class)
public class ManualPairingTest {
    private PairingAppliance appliance;
    private CloudService cloud;

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @After
    public void tearDown() {
        closeScreens();
        if (appliance != null) appliance.close();
        if (cloud != null) cloud.close();
    }

    /** Taps the new device, and the user puts it into pair mode while the instructions show. */
    private ConfiguratorActivity pairNewDevice() throws Exception {
        return pairNewDevice(addDevice().get());
    }

    private ConfiguratorActivity pairNewDevice(ConfiguratorActivity add) throws Exception {
        await("the appliance under New devices", () -> tile(add, 0, "GCMW-4750")).performClick();
        idle();
        assertNotNull(shown(add.getSupportFragmentManager(), PairInstructionDialogFragment.class));
        appliance.pairMode = 1;
        return add;
    }

    /** Configuration mode: the networks the appliance reports, once the Wi-Fi dialog lists them. */
    private RecyclerView networks(ConfiguratorActivity add) throws Exception {
        return await("the appliance's networks", () -> {
            SetWifiDialogFragment d = shown(add.getSupportFragmentManager(), SetWifiDialogFragment.class);
            RecyclerView list = d == null ? null : (RecyclerView) d.getView().findViewById(R.id.rv_wifi);
            return list != null && list.getAdapter().getItemCount() == appliance.networks.size() ? laidOut(list) : null;
        });
    }

    private void connect(ConfiguratorActivity add, String ssid, String key) {
        SetWifiDialogFragment d = shown(add.getSupportFragmentManager(), SetWifiDialogFragment.class);
        row(laidOut((RecyclerView) d.getView().findViewById(R.id.rv_wifi)), R.id.title, ssid).performClick();
        ((EditText) d.getView().findViewById(R.id.et_password)).setText(key);
        d.getView().findViewById(R.id.btn_connect).performClick();
    }

    @Test
    public void applianceAlreadyOnTheNetworkIsSavedAndShownOnHome() throws Exception {
        appliance = appliance(4, 1, 0);
        ConfiguratorActivity add = pairNewDevice();

        Intent next = await("home opened", () -> shadowOf(add).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        await("Add device closes", add::isFinishing);
        UserDevice saved = DatabaseHelper.getInstance(add).getUserDevice(MAC);
        assertArrayEquals(TOKEN, saved.getToken());
        assertEquals("GCMW-4750", saved.getTitle());
        assertEquals(MAC, ((UserDevice) next.getParcelableExtra("USER_DEVICE_EXTRA")).getMac());

        MainActivity main = open(MainActivity.class, next).get();
        await("home lists it, found on the LAN", () -> {
            View row = row(main, "GCMW-4750");
            return row != null && !main.getString(R.string.offline).equals(text(row, R.id.status));
        });
    }

    @Test
    public void applianceInConfigurationModeJoinsTheNetworkChosenInItsListAndIsSynced() throws Exception {
        cloud = CloudSteps.cloud();
        joinWifi(HOME);
        cloud.addUser("sam", "sam@example.com", "Sam-pass1");
        appliance = appliance(4, 0, 0);
        appliance.networks.add(new Network("Neighbours", "204e7f0000aa", 11, -85, 3, "theirs"));
        appliance.networks.add(new Network(HOME, "204e7f000001", 6, -50, 3, "secret-1"));
        ConfiguratorActivity add = pairNewDevice(addDevice(home(CloudSteps.signIn("sam", "Sam-pass1"))).get());

        RecyclerView list = networks(add);
        assertEquals(HOME, text(list.getChildAt(0), R.id.title));
        assertEquals("20:4e:7f:00:00:01, channel6", text(list.getChildAt(0), R.id.subtitle));
        connect(add, HOME, "secret-1");

        PairDoneFragment done = await("pair done", () -> shown(add.getSupportFragmentManager(), PairDoneFragment.class));
        assertEquals("Your device is connected to HomeNet", text(done.getView(), R.id.tv_pair_done_text));
        assertEquals(HOME, appliance.joinedSsid);
        assertArrayEquals(TOKEN, DatabaseHelper.getInstance(add).getUserDevice(MAC).getToken());
        assertEquals("secret-1", add.getSharedPreferences(add.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(HOME, null));
        await("the device in the account's list", () ->
                cloud.dataset(cloud.identityOf("sam"), "devices").containsKey(MAC));

        done.getView().findViewById(R.id.btn_done).performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void applianceReportedAgainAfterTheHandshakeIsNotPairedOver() throws Exception {
        appliance = appliance(4, 0, 0);
        appliance.networks.add(new Network(HOME, "204e7f000001", 6, -50, 3, "secret-1"));
        ConfiguratorActivity add = pairNewDevice();
        networks(add);

        // the user presses the pair button again while the list shows: out of pair mode and back
        appliance.pairMode = 0;
        long left = System.currentTimeMillis();
        await("discovery saw it leave pair mode", () -> System.currentTimeMillis() - left > 2500);
        appliance.pairMode = 1;
        long back = System.currentTimeMillis();
        await("discovery saw it back in pair mode", () -> System.currentTimeMillis() - back > 2500);

        int lists = 0;
        for (android.support.v4.app.Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (f instanceof SetWifiDialogFragment) lists++;
        }
        assertEquals("one Wi-Fi list", 1, lists);
        connect(add, HOME, "secret-1");
        await("pair done", () -> shown(add.getSupportFragmentManager(), PairDoneFragment.class));
        assertEquals(HOME, appliance.joinedSsid);
    }

    @Test
    public void wrongPasswordLostNetworkAndChangedChannelEachShowTheirMessage() throws Exception {
        appliance = appliance(4, 0, 0);
        Network home = new Network(HOME, "204e7f000001", 6, -50, 3, "secret-1");
        appliance.networks.add(home);
        ConfiguratorActivity add = pairNewDevice();
        networks(add);

        connect(add, HOME, "secret-2");
        assertEquals(add.getString(R.string.incorrect_password), await("wrong password", Screens::message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shown(add.getSupportFragmentManager(), PairingDialogFragment.class));
        assertNotNull(shown(add.getSupportFragmentManager(), SetWifiDialogFragment.class));

        appliance.networks.clear();
        connect(add, HOME, "secret-1");
        assertEquals(add.getString(R.string.wifi_not_found), await("network gone", Screens::message));
        press(DialogInterface.BUTTON_POSITIVE);

        appliance.networks.add(home);
        home.channel = 11;
        connect(add, HOME, "secret-1");
        assertEquals("Channel mismatch", await("network moved", Screens::message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shown(add.getSupportFragmentManager(), SetWifiDialogFragment.class));

        assertNull(appliance.joinedSsid);
        assertNull(DatabaseHelper.getInstance(add).getUserDevice(MAC));
        assertTrue(!add.isFinishing());
    }
}
