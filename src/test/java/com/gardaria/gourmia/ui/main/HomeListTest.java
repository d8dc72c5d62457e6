package com.gardaria.gourmia.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.configurator.ConfiguratorActivity;
import com.gardaria.gourmia.ui.main.devices.coffee.CoffeeMainFragment;
import com.gardaria.gourmia.ui.main.devices.cooker.CookerCookFragment;
import com.gardaria.gourmia.ui.main.devices.cooker.CookerManualFragment;
import com.gardaria.gourmia.ui.main.devices.tea.TeaRecipeFragment;
import com.gardaria.gourmia.ui.support.FindMeFragment;
import com.gardaria.gourmia.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import static com.gardaria.gourmia.AppScreens.*;
import static com.gardaria.gourmia.ui.main.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home list as the welcome screen opens it: the demo devices, their screens and the list's actions. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
    private static final int[] DEMO_TYPES = {3, 4, 7, 8, 12, 21, 26, 24, 10, 9, 27, 28};
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    private static int demoRows(MainActivity screen) {
        int n = 0;
        for (String title : titles(list(screen, R.id.lst_menu_items))) if (title.endsWith(" Demo")) n++;
        return n;
    }

    @Test
    public void demoAddsTheTwelveDevicesOnceAndEachRowOpensItsScreen() throws Exception {
        main = fromWelcome(R.id.action_demo);
        main.pause().stop().destroy();
        MainActivity screen = (main = fromWelcome(R.id.action_demo)).get();
        assertEquals(12, demoRows(screen));

        for (int type : DEMO_TYPES) {
            String title = DeviceUtils.getDeviceModelByType(type) + " Demo";
            assertEquals(title, screen.getString(R.string.ready), text(row(screen, title), R.id.status));
            row(screen, title).performClick();
            idle();
            Class<?> expected = type == 3 ? TeaRecipeFragment.class
                    : type == 4 || type == 7 || type == 8 ? CoffeeMainFragment.class : CookerManualFragment.class;
            assertTrue(title + " opened " + current(screen), expected.isInstance(current(screen)));
            screen.onBackPressed();
            idle();
            assertTrue(current(screen) instanceof PlaceholderFragment);
        }

        // a demo device has no link: what its screen sends becomes its state
        row(screen, "GMC-650 Demo").performClick();
        idle();
        menu(screen, R.id.action_cook);
        assertTrue(current(screen) instanceof CookerCookFragment);
        screen.onBackPressed();
        idle();
        assertEquals(screen.getString(R.string.cooking_manual_program), text(row(screen, "GMC-650 Demo"), R.id.status));
    }

    @Test
    public void settingsAddDeviceAndSupportOpenFromTheList() throws Exception {
        MainActivity screen = (main = fromWelcome(R.id.action_skip)).get();

        screen.findViewById(R.id.action_settings).performClick();
        idle();
        assertTrue(current(screen) instanceof SettingsFragment);
        screen.onBackPressed();
        idle();

        screen.findViewById(R.id.action_add_device).performClick();
        assertEquals(screen.getString(R.string.connect_to_wifi), ShadowToast.getTextOfLatestToast());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("home");
        shadowOf(home).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(home);
        screen.findViewById(R.id.action_add_device).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConfiguratorActivity.class.getName(), next.getComponent().getClassName());

        screen.findViewById(R.id.action_support).performClick();
        idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("FindMeFragment"));
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("FindMeFragment") instanceof FindMeFragment);
    }
}
