package com.gardaria.gourmia.ui.main.devices.tea;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.devices.model.TeaDeviceState;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.Mosquitto;
import com.gardaria.stubs.TeaAppliance;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.gardaria.gourmia.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TeaMakerTest {
    private static final byte[] TOKEN = Appliance.unhex("0123456789abcdef0123456789abcdef");

    private ActivityController<MainActivity> controller;
    private TeaAppliance tea;

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (tea != null) tea.close();
    }

    private TeaAppliance tea(int type) {
        tea = new TeaAppliance(type, Appliance.unhex("a1b2c3d4e5" + (type == 3 ? "03" : "23")), TOKEN, magics()[0], magics()[1]);
        tea.secondMillis = 10;
        return tea;
    }

    /** Opens the row's screen and presses the toolbar's brew action. */
    private View open(MainActivity main, String title) throws Exception {
        await(title + " ready", () -> main.getString(R.string.ready).equals(status(main, title)));
        row(main, title).performClick();
        idle();
        assertTrue(current(main) instanceof TeaRecipeFragment);
        View screen = current(main).getView();
        layout(screen);
        return screen;
    }

    private void brewThenReady(MainActivity main, View screen, String title) throws Exception {
        screen.findViewById(R.id.action_brew).performClick();
        await("brewing", tea::isBrewing);
        main.onBackPressed();
        await("row shows brewing", () -> main.getString(R.string.brewing_tea).equals(status(main, title)));
        await("row shows ready", () -> main.getString(R.string.ready).equals(status(main, title)));
        assertFalse(tea.isBrewing());
    }

    @Test
    public void gwtc8500BrewsWithTheChosenStrength() throws Exception {
        MainActivity main = (controller = startWith(tea(3), "Kitchen tea", true)).get();
        View screen = open(main, "Kitchen tea");

        RadioGroup strength = screen.findViewById(R.id.rg_brew);
        strength.getChildAt(2).performClick();
        brewThenReady(main, screen, "Kitchen tea");

        assertEquals(2, tea.strength);
    }

    @Test
    public void gtc8400BrewsThePresetTemperatureForThePickedTime() throws Exception {
        MainActivity main = (controller = startWith(tea(23), "Office tea", true)).get();
        View screen = open(main, "Office tea");
        assertEquals("100°C", text(screen, R.id.tv_temperature_value)); // herbal, checked at start

        screen.findViewById(R.id.rb_brew_mode_black).performClick();
        assertEquals("95°C", text(screen, R.id.tv_temperature_value));
        assertEquals("00:03", text(screen, R.id.tv_cooking_time));

        screen.findViewById(R.id.action_time).performClick();
        idle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setMinute(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("00:04", text(screen, R.id.tv_cooking_time));

        brewThenReady(main, screen, "Office tea");
        assertEquals(240, tea.time);
        assertEquals(95, tea.temperature);
    }

    /** The GWTC-8500 reports its strength as text over MQTT; the app reads it back. */
    public static class States {
        volatile TeaDeviceState last;

        @Subscribe
        public void on(TeaDeviceState state) {
            last = state;
        }
    }

    @Test
    public void gwtc8500OverMqttReportsStrengthAndBrew() throws Exception {
        try (Mosquitto broker = new Mosquitto()) {
            Config.INSTANCE.setMqttBroker(broker.uri);
            tea(3).connectMqtt(broker.uri, Config.INSTANCE.getGormiaVendor().mqttBase);
            States states = new States();
            EventBus.getDefault().register(states);
            try {
                MainActivity main = (controller = startWith(tea, "Kitchen tea", false)).get();
                View screen = open(main, "Kitchen tea");
                ((RadioGroup) screen.findViewById(R.id.rg_brew)).getChildAt(1).performClick();
                brewThenReady(main, screen, "Kitchen tea");

                assertEquals("medium", new String(tea.mqttState.get("strength")));
                assertEquals(1, states.last.program);
            } finally {
                EventBus.getDefault().unregister(states);
                tearDown();
                controller = null;
                tea = null;
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
