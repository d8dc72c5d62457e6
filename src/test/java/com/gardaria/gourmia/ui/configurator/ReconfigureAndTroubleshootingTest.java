package com.gardaria.gourmia.ui.configurator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.ui.configurator.dialog.TroubleshootingDialogFragment;
import com.gardaria.gourmia.ui.configurator.dialog.UnpairInfoDialogFragment;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.PairingAppliance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.laidOut;
import static com.gardaria.gourmia.AppScreens.openSettings;
import static com.gardaria.gourmia.AppScreens.row;
import static com.gardaria.gourmia.AppScreens.sheet;
import static com.gardaria.gourmia.AppScreens.text;
import static com.gardaria.gourmia.ui.configurator.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: Wi-Fi reconfiguration from settings, and the "Don't see your device?" help. */
@RunWith(RobolectricTestRunner.class)
public class ReconfigureAndTroubleshootingTest {
    private PairingAppliance appliance;

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @After
    public void tearDown() {
        closeScreens();
        if (appliance != null) appliance.close();
    }

    @Test
    public void reconfiguringResetsTheApplianceWifiAndOffersItForPairingAgain() throws Exception {
        appliance = appliance(4, 1, 0);
        storePaired("GCMW-4750");

        ActivityController<MainActivity> main = home();
        await("home connected to the appliance", () -> appliance.sessionCount() > 0);
        openSettings(main.get());
        sheet(main.get(), "GCMW-4750", R.id.action_configure_wifi);
        assertEquals("Wifi settings will be reseted!", message());
        press(DialogInterface.BUTTON_POSITIVE);

        await("the appliance back in configuration mode", () -> appliance.mode == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(DatabaseHelper.getInstance(main.get()).getUserDevice(MAC));
        ConfiguratorActivity add = next(main, ConfiguratorActivity.class).get();
        await("offered under New devices", () -> tile(add, 0, "GCMW-4750"));
    }

    @Test
    public void leavingSettingsRightAfterTheResetStillOffersPairing() throws Exception {
        appliance = appliance(4, 1, 0);
        storePaired("GCMW-4750");

        ActivityController<MainActivity> main = home();
        await("home connected to the appliance", () -> appliance.sessionCount() > 0);
        openSettings(main.get());
        sheet(main.get(), "GCMW-4750", R.id.action_configure_wifi);
        press(DialogInterface.BUTTON_POSITIVE);
        main.get().onBackPressed(); // back to the home list within the second
        idle();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(DatabaseHelper.getInstance(main.get()).getUserDevice(MAC));
        next(main, ConfiguratorActivity.class);
    }

    @Test
    public void troubleshootingListsTheModelsAndTellsHowToUnpairOne() throws Exception {
        ConfiguratorActivity add = addDevice().get();
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_troubleshooting, 0);
        idle();
        TroubleshootingDialogFragment help = shown(add.getSupportFragmentManager(), TroubleshootingDialogFragment.class);
        help.getView().findViewById(R.id.btn_unpair).performClick();
        idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView models = laidOut((RecyclerView) sheet.findViewById(R.id.rv_devices));
        assertEquals(10, models.getChildCount());
        row(models, R.id.tv_device_name, "Coffee maker GCM-1108").performClick();
        idle();

        UnpairInfoDialogFragment info = shown(help.getChildFragmentManager(), UnpairInfoDialogFragment.class);
        assertNotNull(info);
        assertEquals(add.getString(R.string.gcm1108_unpair_text), text(info.getView(), R.id.tv_unpair_text));
        assertEquals("GCM-1108", ((Toolbar) info.getView().findViewById(R.id.toolbar)).getTitle().toString());
    }
}
