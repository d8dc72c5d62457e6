package com.gardaria.gourmia.ui.main;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.LocalEndpoints;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.stubs.Appliance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of MainActivity share: a fresh app, the way in from the welcome screen, waiting, reading rows. */
final class MainScreens {
    private MainScreens() {
    }

    /** Local endpoints, and the app's singletons dropped so each test starts with an empty database. */
    static void freshApp() throws Exception {
        LocalEndpoints.use();
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DeviceManager.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** An appliance that answers the app's discovery magics. */
    static Appliance appliance(int type, String mac, String token) {
        return new Appliance(type, Appliance.unhex(mac), Appliance.unhex(token),
                Config.INSTANCE.getGormiaVendor().magics.discover, Config.INSTANCE.getGormiaVendor().magics.iamhere);
    }

    /** Stores the user's device, as pairing does. */
    static UserDevice store(Appliance appliance, String title) {
        UserDevice device = new UserDevice(Appliance.hex(appliance.mac), appliance.token, appliance.type);
        device.setTitle(title);
        device.setDeviceVendor(Config.INSTANCE.getGourniaVendorName());
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addUserDevice(device);
        return device;
    }

    /** Presses a welcome screen action and opens the MainActivity it starts. */
    static ActivityController<MainActivity> fromWelcome(int action) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(action).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A list of the current screen, laid out as a frame would. */
    static RecyclerView list(MainActivity main, int id) {
        RecyclerView list = main.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The home list row whose title is this text, or null. */
    static View row(MainActivity main, String title) {
        return row(list(main, R.id.lst_menu_items), title);
    }

    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(text(row, R.id.title))) return row;
        }
        return null;
    }

    /** The titles of a list's rows. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.title));
        return titles;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Presses an item of the current screen's toolbar menu. */
    static void menu(MainActivity main, int item) {
        ((Toolbar) current(main).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }
}
