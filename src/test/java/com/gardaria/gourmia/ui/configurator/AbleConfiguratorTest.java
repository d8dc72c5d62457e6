package com.gardaria.gourmia.ui.configurator;

import android.view.View;
import android.widget.EditText;

import com.espressif.iot.esptouch.EsptouchTask;
import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.configurator.dialog.PairDoneFragment;
import com.gardaria.gourmia.ui.dialog.SetAbleWifiDialogFragment;
import com.gardaria.stubs.MatrixAppliance;
import com.gardaria.syncleolib.utils.ByteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;

import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.text;
import static com.gardaria.gourmia.ui.configurator.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Job 4: type 9 (GSV-150): found by the galbetia LAN search and registered, or given the home
 * Wi-Fi through the provisioning activator and then found.
 */
@RunWith(RobolectricTestRunner.class)
public class AbleConfiguratorTest {
    private static final String ID = "A1B2C3D4E5F6";
    private MatrixAppliance appliance;

    @Before
    public void setUp() throws Exception {
        lanSearchesEnded();
        freshApp();
        appliance = new MatrixAppliance(ID, Config.INSTANCE.getMAJOR_DOMAIN_ID(), HOME, "secret-1");
        appliance.start();
        EsptouchTask.host = "127.0.0.1";
        EsptouchTask.port = appliance.linkPort();
    }

    @After
    public void tearDown() throws Exception {
        closeScreens();
        appliance.close();
        lanSearchesEnded();
    }

    /** A search still listening keeps the reply port, and a second search can't listen then. */
    private static void lanSearchesEnded() throws Exception {
        await("the LAN searches end", () -> {
            try (DatagramSocket s = new DatagramSocket(MatrixAppliance.REPLY_PORT)) {
                return true;
            } catch (java.net.BindException e) {
                return false;
            }
        });
    }

    private static void assertRegistered(ActivityController<AbleConfiguratorActivity> able) throws Exception {
        PairDoneFragment done = await("pair done", () -> shown(able.get().getSupportFragmentManager(), PairDoneFragment.class));
        assertEquals("Your device is connected to HomeNet", text(done.getView(), R.id.tv_pair_done_text));
        UserDevice saved = DatabaseHelper.getInstance(able.get()).getUserDevice(ID.toLowerCase());
        assertEquals(9, saved.getDeviceType());
        assertEquals("GSV-150", saved.getTitle());
        assertArrayEquals(ByteUtils.hexToBytes("00000000000000000000" + ID.toLowerCase()), saved.getToken());
    }

    @Test
    public void applianceOnTheNetworkIsFoundAndRegistered() throws Exception {
        appliance.online = true;
        ActivityController<ConfiguratorActivity> add = addDevice();
        await("the GSV-150 under New devices", () -> tile(add.get(), 0, "GSV-150")).performClick();

        ActivityController<AbleConfiguratorActivity> able = next(add, AbleConfiguratorActivity.class);
        assertRegistered(able);
        assertEquals(View.VISIBLE, able.get().findViewById(R.id.ll_pair_info).getVisibility());
    }

    @Test
    public void searchEndingWhileTheUserIsAwayShowsItsResultOnReturn() throws Exception {
        appliance.online = true;
        ActivityController<ConfiguratorActivity> add = addDevice();
        await("the GSV-150 under New devices", () -> tile(add.get(), 0, "GSV-150")).performClick();

        ActivityController<AbleConfiguratorActivity> able = next(add, AbleConfiguratorActivity.class);
        able.pause().stop().saveInstanceState(new android.os.Bundle()); // the user switches to another app
        long away = System.currentTimeMillis();
        await("the search (2 s) ended", () -> System.currentTimeMillis() - away > 3000);
        able.start().resume();
        assertRegistered(able);
    }

    @Test
    public void applianceGivenTheHomeWifiJoinsAndIsRegistered() throws Exception {
        ActivityController<ConfiguratorActivity> add = addDevice();
        // The screen's own LAN search (2 s) ends before the user picks the model: two searches
        // can't listen on the reply port at once.
        long shown = System.currentTimeMillis();
        await("a moment", () -> System.currentTimeMillis() - shown > 2600);
        tile(add.get(), 1, "GSV-150").performClick();

        ActivityController<AbleConfiguratorActivity> able = next(add, AbleConfiguratorActivity.class);
        View next = await("nothing found, Next offered", () -> {
            View info = able.get().findViewById(R.id.ll_pair_info);
            return info.getVisibility() == View.VISIBLE ? info.findViewById(R.id.btnNext) : null;
        });
        next.performClick();
        idle();
        SetAbleWifiDialogFragment wifi = shown(able.get().getSupportFragmentManager(), SetAbleWifiDialogFragment.class);
        assertEquals(HOME, ((EditText) wifi.getView().findViewById(R.id.et_ssid)).getText().toString());
        ((EditText) wifi.getView().findViewById(R.id.et_password)).setText("secret-1");
        wifi.getView().findViewById(R.id.btn_connect).performClick();

        assertRegistered(able);
        assertArrayEquals(new String[]{HOME, HOME_BSSID, "secret-1"}, appliance.received);
    }
}
