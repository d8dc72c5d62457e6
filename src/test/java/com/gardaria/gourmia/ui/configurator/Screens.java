package com.gardaria.gourmia.ui.configurator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardaria.gourmia.AppScreens;
import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.PairingAppliance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import static com.gardaria.gourmia.AppScreens.fromWelcome;
import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.laidOut;
import static com.gardaria.gourmia.AppScreens.magics;
import static com.gardaria.gourmia.AppScreens.store;
import static com.gardaria.gourmia.AppScreens.text;
import static com.gardaria.gourmia.AppScreens.userDevice;
import static com.gardaria.gourmia.AppScreens.welcome;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the pairing tests share: a fresh app on a home Wi-Fi, the way to "Add device", waiting, reading views. */
final class Screens {
    static final String MAC = "a1b2c3d4e5f6";
    static final byte[] TOKEN = Appliance.unhex("00112233445566778899aabbccddeeff");
    static final String HOME = "HomeNet", HOME_BSSID = "20:4e:7f:00:00:01";

    /** The screens a test opened, closed after it so their links to the stand-ins end. */
    private static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    private Screens() {
    }

    static <T extends android.app.Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    static void closeScreens() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already in the background or gone
            }
        }
        opened.clear();
    }

    /** Local endpoints, the app's singletons dropped (empty database), the phone on the home Wi-Fi. */
    static void freshApp() throws Exception {
        AppScreens.freshApp();
        joinWifi(HOME);
    }

    /** The phone's Wi-Fi is connected to ssid. */
    static void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(HOME_BSSID);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Tells what watches the connectivity of this screen that Wi-Fi went down and came up again. */
    static void wifiReconnected(Context screen) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        await("connectivity watched", () -> !shadow.getNetworkCallbacks().isEmpty());
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback cb : shadow.getNetworkCallbacks()) cb.onLost(cm.getActiveNetwork());
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback cb : shadow.getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
    }

    /** A paired-protocol appliance of this type on 127.0.0.1, the app's discovery pointed at it. */
    static PairingAppliance appliance(int type, int mode, int port) throws Exception {
        PairingAppliance a = new PairingAppliance(type, Appliance.unhex(MAC), TOKEN, magics()[0], magics()[1]);
        a.mode = mode;
        Config.INSTANCE.setDiscoveryPort(a.start(port));
        return a;
    }

    /** The user's GCMW-4750 (type 4) as pairing stored it, with this title. */
    static UserDevice storePaired(String title) {
        UserDevice paired = userDevice(MAC, TOKEN, 4, title);
        paired.setLastModified(new Date());
        return store(paired);
    }

    /** Welcome screen, skip, home. */
    static ActivityController<MainActivity> home() {
        return home(welcome(R.id.action_skip));
    }

    /** The home the welcome screen went to. */
    static ActivityController<MainActivity> home(WelcomeActivity welcome) {
        ActivityController<MainActivity> main = fromWelcome(welcome);
        opened.add(main);
        return main;
    }

    /** Opens the activity the screen started, the screen going to the background. */
    static <T extends android.app.Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
        from.pause().stop();
        return open(type, intent);
    }

    /** Home's add-device action: the "Add device" screen. */
    static ActivityController<ConfiguratorActivity> addDevice() {
        return addDevice(home());
    }

    static ActivityController<ConfiguratorActivity> addDevice(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.action_add_device).performClick();
        return next(main, ConfiguratorActivity.class);
    }

    /**
     * Runs the main looper, its clock going with real time, until the value is there (non-null,
     * not false), for at most 15 s.
     */
    static <T> T await(String what, Callable<T> value) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis(), last = start;
        while (true) {
            main.idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            assertTrue("timed out: " + what, System.currentTimeMillis() - start < 15000);
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** The tile of the "Add device" grid section (0 new devices, 1 all devices) showing the model. */
    static View tile(ConfiguratorActivity screen, int section, String model) {
        RecyclerView grid = laidOut((RecyclerView) screen.findViewById(R.id.new_devices_grid));
        int header = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (v.getId() == R.id.tv_title) header++;
            else if (header == section && model.equals(text(v, R.id.tv_device))) return v;
        }
        return null;
    }

    /** The dialog fragment of this type the manager shows, or null. */
    static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && ((android.support.v4.app.DialogFragment) f).getDialog() != null
                    && ((android.support.v4.app.DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The message of the latest dialog if it is showing, else null. */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        return AppScreens.message(d);
    }

    static void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }
}
