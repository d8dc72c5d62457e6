package com.gardaria.gourmia;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.stubs.Appliance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps the app's screen tests share: a fresh app, the user's appliance stored and discovered on 127.0.0.1,
 * MainActivity opened the way the user gets there, running the main looper and waiting, laying out, reading
 * rows and texts, and pressing views and menus.
 */
public final class AppScreens {
    private AppScreens() {
    }

    /** Local endpoints, and the app's singletons dropped so each test starts with an empty database. */
    public static void freshApp() throws Exception {
        LocalEndpoints.use();
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DeviceManager.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The app's discovery magics, as an appliance stand-in is built with them: {discover, iamhere}. */
    public static byte[][] magics() {
        return new byte[][]{Config.INSTANCE.getGormiaVendor().magics.discover, Config.INSTANCE.getGormiaVendor().magics.iamhere};
    }

    /** An appliance that answers the app's discovery magics. */
    public static Appliance appliance(int type, String mac, String token) {
        return new Appliance(type, Appliance.unhex(mac), Appliance.unhex(token), magics()[0], magics()[1]);
    }

    /** The user's device as pairing makes it. */
    public static UserDevice userDevice(String mac, byte[] token, int type, String title) {
        UserDevice device = new UserDevice(mac, token, type);
        device.setTitle(title);
        device.setDeviceVendor("Gourmia");
        return device;
    }

    /** Stores the user's device, as pairing does. */
    public static UserDevice store(UserDevice device) {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addUserDevice(device);
        return device;
    }

    /** Stores the appliance as the user's device, as pairing does. */
    public static UserDevice store(Appliance appliance, String title) {
        return store(userDevice(Appliance.hex(appliance.mac), appliance.token, appliance.type, title));
    }

    /**
     * Stores the appliance as the user's device (as pairing does), starts it on a free port that discovery
     * then asks, and opens MainActivity.
     */
    public static ActivityController<MainActivity> openWith(Appliance appliance, String title) throws Exception {
        store(appliance, title);
        Config.INSTANCE.setDiscoveryPort(appliance.start(0));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Stores the appliance as the user's device and opens MainActivity; with udp, the appliance answers
     * discovery on 127.0.0.1 and this returns once the device is connected.
     */
    public static ActivityController<MainActivity> startWith(Appliance appliance, String title, boolean udp) throws Exception {
        if (!udp) {
            store(appliance, title);
            return Robolectric.buildActivity(MainActivity.class).setup();
        }
        ActivityController<MainActivity> main = openWith(appliance, title);
        await("connected", () -> appliance.state.containsKey(0x80));
        return main;
    }

    /** The welcome screen, with one of its actions pressed. */
    public static WelcomeActivity welcome(int action) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(action).performClick();
        return welcome;
    }

    /** Opens the MainActivity the welcome screen started. */
    public static ActivityController<MainActivity> fromWelcome(WelcomeActivity welcome) {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        idle();
        return main;
    }

    /** Presses a welcome screen action and opens the MainActivity it starts. */
    public static ActivityController<MainActivity> fromWelcome(int action) {
        return fromWelcome(welcome(action));
    }

    /** A free UDP port of 127.0.0.1. */
    public static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run what is due and the next frames (layout, posted callbacks). */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 10000);
    }

    /** Runs the main looper until the condition holds, for at most this long. */
    public static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        await(what, condition, millis, AppScreens::idle);
    }

    /** Runs the main looper frame by frame (its clock going on 50 ms a step) until the condition holds, for at most 10 s. */
    public static void awaitFrames(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 10000, AppScreens::frame);
    }

    private static void await(String what, Callable<Boolean> condition, long millis, Runnable step) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step.run();
            if (condition.call()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Measures and lays out a view, as a frame would. */
    public static void layout(View view) {
        layout(view, 1920);
    }

    /** Lays the list out on a tall screen so all its rows exist. */
    public static <T extends View> T laidOut(T list) {
        layout(list, 20000);
        return list;
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The screen MainActivity shows. */
    public static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The row of the list whose text view textId shows this text, or null (also when there is no list). */
    public static View row(RecyclerView list, int textId, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView view = row.findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) return row;
        }
        return null;
    }

    /** The home list row whose title is this text, the list laid out, or null. */
    public static View row(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.lst_menu_items);
        return list == null ? null : row(laidOut(list), R.id.title, title);
    }

    /** The status the home list row of this title shows, or null without the row. */
    public static String status(MainActivity main, String title) {
        View row = row(main, title);
        return row == null ? null : text(row, R.id.status);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the dialog, or null when it has none. */
    public static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The texts shown under this view, one per line (empty ones left out). */
    public static String shownTexts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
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

    /** Presses an item of a toolbar's menu, on the bar or in its overflow. */
    public static void menu(Toolbar toolbar, int item) {
        View button = toolbar.findViewById(item);
        if (button != null) {
            button.performClick();
        } else {
            toolbar.getMenu().performIdentifierAction(item, 0);
        }
        idle();
    }

    /** Presses an item of the toolbar menu of the screen MainActivity shows. */
    public static void menu(MainActivity main, int item) {
        menu((Toolbar) current(main).getView().findViewById(R.id.toolbar), item);
    }

    /** Presses home's settings action; returns the screen it opens. */
    public static Fragment openSettings(MainActivity main) {
        main.findViewById(R.id.action_settings).performClick();
        idle();
        return current(main);
    }

    /** Opens the device's sheet in the settings list and presses one of its actions. */
    public static void sheet(MainActivity main, String title, int action) {
        row(laidOut((RecyclerView) main.findViewById(R.id.rl_devices)), R.id.title, title).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle();
    }
}
