package com.gardaria.gourmia.ui.main.devices.cooker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.LocalEndpoints;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.CookerAppliance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A cooker stand-in in the database and discovered on 127.0.0.1, MainActivity started as the
 * user starts it, and the ways the cooker tests wait, read and press.
 */
final class CookerScreens implements AutoCloseable {
    static final String TITLE = "Kitchen cooker";

    final CookerAppliance appliance;
    final ActivityController<MainActivity> controller;
    final MainActivity main;

    private CookerScreens(CookerAppliance appliance, ActivityController<MainActivity> controller) {
        this.appliance = appliance;
        this.controller = controller;
        this.main = controller.get();
    }

    /**
     * A fresh app (local endpoints, empty database), the cooker stored as pairing stores it and
     * answering discovery, MainActivity opened and connected to it.
     */
    static CookerScreens start(int type) throws Exception {
        LocalEndpoints.use();
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DeviceManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        CookerAppliance appliance = new CookerAppliance(type, Appliance.unhex("a1b2c3d4e5f6"),
                Appliance.unhex("00112233445566778899aabbccddeeff"),
                Config.INSTANCE.getGormiaVendor().magics.discover, Config.INSTANCE.getGormiaVendor().magics.iamhere);
        Config.INSTANCE.setDiscoveryPort(appliance.start(0));

        UserDevice device = new UserDevice(Appliance.hex(appliance.mac), appliance.token, type);
        device.setTitle(TITLE);
        device.setDeviceVendor("Gourmia");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addUserDevice(device);

        CookerScreens screens = new CookerScreens(appliance, Robolectric.buildActivity(MainActivity.class).setup());
        screens.await("connected", () -> appliance.state.containsKey(0x80));
        return screens;
    }

    /** Presses the cooker's row in the home list and returns the screen it opens. */
    <T extends Fragment> T openRow(Class<T> screen) throws Exception {
        await("row", () -> row() != null);
        row().performClick();
        return screen(screen);
    }

    <T extends Fragment> T screen(Class<T> screen) throws Exception {
        await(screen.getSimpleName(), () -> screen.isInstance(current()));
        frame();
        return screen.cast(current());
    }

    Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View row() {
        RecyclerView list = main.findViewById(R.id.lst_menu_items);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (TITLE.equals(text(row, R.id.title))) return row;
        }
        return null;
    }

    /** Lets the main looper run what is due and the next frames (layout, posted callbacks). */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            frame();
            if (condition.call()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    View view(int id) {
        return current().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Presses an item of the screen's toolbar menu. */
    void menu(int item) {
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        View button = toolbar.findViewById(item);
        if (button != null) {
            button.performClick();
        } else {
            toolbar.getMenu().performIdentifierAction(item, 0);
        }
        frame();
    }

    /** A finger press and release: unlike performClick, the view is pressed while it clicks. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        frame();
    }

    /** The data of the last command of this code the cooker got, waiting for it. */
    byte[] received(int cmd) throws Exception {
        await("command " + cmd, () -> appliance.state.containsKey(cmd));
        return appliance.state.get(cmd);
    }

    /** Sets the picker of the time dialog action_timer opens, as the user turns it, and presses OK. */
    void pickTime(int hour, int minute) {
        view(R.id.action_timer).performClick();
        TimePickerDialog dialog = (TimePickerDialog) dialogShown();
        TimePicker picker = dialog.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
    }

    /** Whether some shown text view of the window reads this. */
    static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static Dialog dialogShown() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        appliance.close();
    }
}
