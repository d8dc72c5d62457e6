package com.gardaria.gourmia.ui.main.devices;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.LocalEndpoints;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Appliance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tea and fridge tests share: an appliance in the database and discovered on 127.0.0.1,
 * MainActivity started the way the user gets there, waiting, reading rows and pressing views.
 */
public final class ApplianceScreens {
    private ApplianceScreens() {
    }

    /** Local endpoints, and the app's singletons dropped so each test starts with an empty database. */
    public static void freshApp() throws Exception {
        LocalEndpoints.use();
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DeviceManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** An appliance built with the app's discovery magics. */
    public static byte[][] magics() {
        return new byte[][]{Config.INSTANCE.getGormiaVendor().magics.discover, Config.INSTANCE.getGormiaVendor().magics.iamhere};
    }

    /**
     * Stores the appliance as the user's device (as pairing does), starts it on a free port that
     * discovery then asks, and opens MainActivity; returns once the device is connected.
     */
    public static ActivityController<MainActivity> startWith(Appliance appliance, String title, boolean udp) throws Exception {
        UserDevice device = new UserDevice(Appliance.hex(appliance.mac), appliance.token, appliance.type);
        device.setTitle(title);
        device.setDeviceVendor(Config.INSTANCE.getGourniaVendorName());
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addUserDevice(device);
        if (udp) {
            Config.INSTANCE.setDiscoveryPort(appliance.start(0));
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        if (udp) {
            await("connected", () -> appliance.state.containsKey(0x80));
        }
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The home list row whose title is this text, or null. */
    public static View row(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.lst_menu_items);
        if (list == null) return null;
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(text(row, R.id.title))) return row;
        }
        return null;
    }

    public static String status(MainActivity main, String title) {
        View row = row(main, title);
        return row == null ? null : text(row, R.id.status);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Measures and lays out a view, as a frame would. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** A finger press and release on the view: unlike performClick, the view is pressed while it clicks. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }
}
