package com.gardaria.gourmia.ui.configurator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.ApplicationSettings;
import com.gardaria.gourmia.ui.configurator.dialog.ConnectionDialogFragment;
import com.gardaria.gourmia.ui.dialog.SetWifiDialogFragment;
import com.gardaria.stubs.PairingAppliance;
import com.gardaria.stubs.PairingAppliance.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static com.gardaria.gourmia.AppScreens.freePort;
import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.ui.configurator.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: pairing from "All devices": the phone joins the appliance's own hotspot, where the
 * appliance (in configuration mode) can be reached; then as manual pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticPairingTest {
    private PairingAppliance appliance;
    private int port;

    @Before
    public void setUp() throws Exception {
        freshApp();
        // The appliance answers only on its hotspot: its port is known now, it starts when the phone joins.
        port = freePort();
        Config.INSTANCE.setDiscoveryPort(port);
    }

    @After
    public void tearDown() {
        closeScreens();
        if (appliance != null) appliance.close();
    }

    /** Taps the model under All devices and grants the location permission the app asks for. */
    private ActivityController<ConfiguratorActivity> chooseModelAndAllowLocation() throws Exception {
        ActivityController<ConfiguratorActivity> controller = addDevice();
        ConfiguratorActivity add = controller.get();
        tile(add, 1, "GCMW-4750").performClick();
        idle();
        assertEquals(add.getString(R.string.permissions_request_text), message());
        press(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
        return controller;
    }

    private void applianceOnItsHotspot() throws Exception {
        appliance = appliance(4, 0, port);
        appliance.pairMode = 1;
        appliance.networks.add(new Network(HOME, "204e7f000001", 6, -50, 3, "secret-1"));
        joinWifi("GCMW-4750");
    }

    private void awaitNetworkList(ConfiguratorActivity add) throws Exception {
        await("the appliance's networks", () -> {
            SetWifiDialogFragment d = shown(add.getSupportFragmentManager(), SetWifiDialogFragment.class);
            return d != null && ((RecyclerView) d.getView().findViewById(R.id.rv_wifi)).getAdapter().getItemCount() == 1;
        });
    }

    @Test
    public void phoneJoinsTheApplianceHotspotAndPairingGoesOn() throws Exception {
        ConfiguratorActivity add = chooseModelAndAllowLocation().get();

        WifiManager wifi = (WifiManager) add.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration asked = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"GCMW-4750\"", asked.SSID);
        assertEquals("\"" + Config.INSTANCE.getDefaultPassword() + "\"", asked.preSharedKey);
        assertNotNull(shown(add.getSupportFragmentManager(), ConnectionDialogFragment.class));

        applianceOnItsHotspot();
        wifiReconnected(add);
        awaitNetworkList(add);
        assertEquals(null, shown(add.getSupportFragmentManager(), ConnectionDialogFragment.class));
    }

    @Test
    public void hotspotNotJoinedInTimeIsLeftToTheUserAndPairingResumesOnReturn() throws Exception {
        ActivityController<ConfiguratorActivity> controller = chooseModelAndAllowLocation();
        ConfiguratorActivity add = controller.get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfiguratorActivity.TIMEOUT));
        assertEquals("Please go to wifi settings and connect to device hotspot named \"GCMW-4750\" with password \""
                + Config.INSTANCE.getDefaultPassword() + "\".", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ApplicationSettings.INSTANCE.getPairToDevice());
        assertEquals("GCMW-4750", ApplicationSettings.INSTANCE.getConnectToAP());

        // The user joins the hotspot in the system settings and comes back.
        controller.pause();
        applianceOnItsHotspot();
        controller.resume();
        awaitNetworkList(add);
        assertFalse(ApplicationSettings.INSTANCE.getPairToDevice());
    }
}
