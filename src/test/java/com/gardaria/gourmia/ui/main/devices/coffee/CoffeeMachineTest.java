package com.gardaria.gourmia.ui.main.devices.coffee;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.commands.coffee_common.CmdScheduleSet;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.devices.model.CoffeeDeviceState;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.CoffeeAppliance;
import com.gardaria.stubs.FirmwareServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.gardaria.gourmia.AppScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The coffee screens as a user reaches them from the home list, against the stand-in coffee machine. */
@RunWith(RobolectricTestRunner.class)
public class CoffeeMachineTest {
    private static final byte[] TOKEN = Appliance.unhex("00112233445566778899aabbccddeeff");
    private static final String TITLE = "Kitchen coffee";

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private CoffeeAppliance machine;
    private FirmwareServer firmware;
    /** The ready flag of the last coffee state the app posted, -1 before any. */
    private volatile int ready = -1;

    @Before
    public void setUp() throws Exception {
        freshApp();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.pause().stop().destroy();
        if (machine != null) machine.close();
        if (firmware != null) firmware.close();
        Config.INSTANCE.setDiscoveryPort(12345);
    }

    @Subscribe
    public void onCoffeeState(CoffeeDeviceState state) {
        ready = state.ready;
    }

    private CoffeeAppliance machine(int type) {
        byte[][] magics = magics();
        machine = new CoffeeAppliance(type, Appliance.unhex("c0ffee00" + String.format("%04x", type)), TOKEN, magics[0], magics[1]);
        return machine;
    }

    /** Starts MainActivity with the machine paired and found, and taps its row. */
    private Fragment open() throws Exception {
        controller = startWith(machine, TITLE, true);
        main = controller.get();
        await("the row", () -> row(main, TITLE) != null);
        row(main, TITLE).performClick();
        await("the coffee screen", () -> current(main) instanceof CoffeeMainFragment);
        return current(main);
    }

    private View view() {
        View view = current(main).getView();
        layout(view);
        idle();
        return view;
    }

    private void select(View screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        layout(screen.getRootView());
        idle();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static CmdScheduleSet parsed(byte[] record) {
        CmdScheduleSet schedule = new CmdScheduleSet();
        schedule.parseBytes(record);
        return schedule;
    }

    /** The schedule rows' texts, top to bottom, with "on"/"off" for their switches. */
    private List<String> scheduleRows() {
        RecyclerView list = view().findViewById(R.id.rl_schedule);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.tv_schedule_name) == null) continue;
            rows.add(text(row, R.id.tv_schedule_name) + (((SwitchCompat) row.findViewById(R.id.sc_schedule_enable)).isChecked() ? " on" : " off"));
        }
        return rows;
    }

    @Test
    public void brewSendsTheChosenSettingsAndTheScreenFollowsTheMachine() throws Exception {
        machine(4).brewMs = 5000;
        open();
        await("the machine's ready state", () -> ready == 1);
        View screen = view();
        select(screen, R.id.sp_strength, 2);
        select(screen, R.id.sp_coffee, 1);
        select(screen, R.id.sp_cups, 2);

        screen.findViewById(R.id.action_brew).performClick();
        idle();
        assertNull("no warning for a ready machine", ShadowDialog.getLatestDialog());

        await("the brewing screen", () -> current(main) instanceof CoffeeBrewFragment);
        assertArrayEquals("strong", new byte[]{2}, machine.state.get(3));
        assertArrayEquals("ground", new byte[]{1}, machine.state.get(1));
        assertArrayEquals("6 cups", new byte[]{6}, machine.state.get(4));
        assertArrayEquals("brew", new byte[]{1}, machine.state.get(2));
        await("back on the coffee screen once brewed", () -> current(main) instanceof CoffeeMainFragment);
    }

    @Test
    public void aMachineThatIsNotReadyWarnsAndBrewsOnlyOnConfirm() throws Exception {
        machine(8).ready = false;
        open();
        View screen = view();
        select(screen, R.id.sp_strength, 1);
        select(screen, R.id.sp_cups, 0);

        screen.findViewById(R.id.action_brew).performClick();
        idle();
        AlertDialog warning = alert();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.coffee_machine_warning), message(warning));
        assertFalse(machine.state.containsKey(2));

        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("brew", () -> machine.state.containsKey(2));
        assertArrayEquals("gcm1120 strong", new byte[]{1}, machine.state.get(3));
        assertArrayEquals("beans", new byte[]{0}, machine.state.get(1));
        assertArrayEquals("2 cups", new byte[]{2}, machine.state.get(4));
        assertArrayEquals(new byte[]{1}, machine.state.get(2));
    }

    @Test
    public void pourOverPresetsMoveTheBarsAndBrewStartsTheMachine() throws Exception {
        machine(7);
        open();
        View screen = view();
        screen.findViewById(R.id.rb_fathers).performClick();
        assertEquals("194°F", text(screen, R.id.tv_temperature_value));
        assertEquals("1/17", text(screen, R.id.tv_ratio_value));
        ((android.widget.SeekBar) screen.findViewById(R.id.sb_coffee_type)).setProgress(75); // with grind 0: 86 °C, 1/18
        assertEquals("186°F", text(screen, R.id.tv_temperature_value));
        assertEquals("1/18", text(screen, R.id.tv_ratio_value));

        screen.findViewById(R.id.action_brew).performClick();
        idle();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the brewing screen", () -> current(main) instanceof CoffeeBrewFragment);
        assertArrayEquals(new byte[]{1}, machine.state.get(2));
    }

    @Test
    public void stopAsksFirstThenStopsAndTheCoffeeScreenReturns() throws Exception {
        machine(4).brewMs = 60000;
        open();
        await("the machine's ready state", () -> ready == 1);
        view().findViewById(R.id.action_brew).performClick();
        await("the brewing screen", () -> current(main) instanceof CoffeeBrewFragment);

        view().findViewById(R.id.action_stop).performClick();
        idle();
        AlertDialog confirm = alert();
        assertEquals(main.getString(R.string.brewing_confirm_stop), message(confirm));
        assertArrayEquals("nothing sent before the confirmation", new byte[]{1}, machine.state.get(2));

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the coffee screen once the machine is idle", () -> current(main) instanceof CoffeeMainFragment);
        assertArrayEquals(new byte[]{0}, machine.state.get(2));
    }

    @Test
    public void aScheduleIsAddedSwitchedOffAndSwipedAway() throws Exception {
        machine(8);
        open();
        view().findViewById(R.id.action_new_schedule).performClick();
        idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        View form = editor.getWindow().getDecorView();
        layout(form);
        idle();
        ((EditText) form.findViewById(R.id.et_name)).setText("Wake up");
        select(form, R.id.sp_strength, 1);
        select(form, R.id.sp_coffee, 1);
        select(form, R.id.sp_cups, 2);
        form.findViewById(R.id.action_time).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:30", text(form, R.id.tv_time));
        for (int day : new int[]{R.id.tb_monday, R.id.tb_tuesday, R.id.tb_wednesday, R.id.tb_thursday, R.id.tb_friday}) {
            form.findViewById(day).performClick();
        }
        form.findViewById(R.id.action_done).performClick();
        idle();

        await("the schedule on the machine", () -> machine.schedules.size() == 1);
        CmdScheduleSet kept = parsed(machine.schedules.values().iterator().next());
        assertEquals("Wake up", new String(kept.name).trim());
        assertEquals(7, kept.hours);
        assertEquals(30, kept.minutes);
        assertEquals("Mon-Fri, enabled", (byte) 0x9F, kept.days);
        assertEquals(1, kept.coffee_source);
        assertEquals(1, kept.coffee_strength);
        assertEquals(6, kept.cups);
        await("the row", () -> scheduleRows().equals(Collections.singletonList("Wake up on")));

        RecyclerView list = view().findViewById(R.id.rl_schedule);
        list.getChildAt(0).findViewById(R.id.sc_schedule_enable).performClick();
        await("switched off on the machine", () -> parsed(machine.schedules.values().iterator().next()).days == 0x1F);
        await("the row switched off", () -> scheduleRows().equals(Collections.singletonList("Wake up off")));

        View row = view().<RecyclerView>findViewById(R.id.rl_schedule).getChildAt(0);
        swipeLeft(row);
        View main = row.findViewById(R.id.action_open_schedule);
        assertTrue("the swipe uncovers the delete button", main.getLeft() < 0);
        row.findViewById(R.id.action_delete).performClick();
        await("removed from the machine", () -> machine.schedules.isEmpty());
        await("removed from the list", () -> scheduleRows().isEmpty());
    }

    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f, x = row.getWidth() - 20;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 600, y, 0));
        idle();
    }

    @Test
    public void theListShowsTheMachinesSchedulesSortedByTimeWithNameOrDays() throws Exception {
        machine(4);
        machine.schedules.put(300, new CmdScheduleSet(300, "", 9, 15, 0x9F, 0, 1, 4).getBytes());
        machine.schedules.put(5, new CmdScheduleSet(5, "Late one", 21, 0, 0xFF, 1, 2, 10).getBytes());
        machine.schedules.put(7, new CmdScheduleSet(7, "", 6, 5, 0x05, 0, 0, 2).getBytes());
        String full = "Grand café au lait, crème fraîche, préparé dès sept heures"; // all 64 bytes
        machine.schedules.put(9, new CmdScheduleSet(9, full, 7, 30, 0xFF, 0, 1, 4).getBytes());
        open();
        await("four rows", () -> scheduleRows().size() == 4);
        assertEquals(java.util.Arrays.asList("Mon, Wed at 06:05 off", full + " on", "Weekdays at 09:15 on", "Late one on"), scheduleRows());
    }

    @Test
    public void aNewerFirmwareIsOfferedOnTheCoffeeScreen() throws Exception {
        firmware = new FirmwareServer("/firmware/");
        firmware.start(0);
        Config.INSTANCE.setFirmwareUrl(firmware.url());
        firmware.put(4, "1.1", "files/coffee.zip", FirmwareServer.zip("coffee.bin", new byte[16]));
        machine(4);
        open();
        await("the offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.firmware_update_available, TITLE), message(alert()));
        assertTrue(current(main) instanceof CoffeeMainFragment);
        assertEquals("1.1", DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getLastFirmwareVersions().get(4));
    }
}
