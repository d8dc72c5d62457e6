package com.gardaria.gourmia.ui.main.devices.fridge;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.devices.model.FridgeButtonDeviceState;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.FridgeButtonAppliance;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.gardaria.gourmia.AppScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FridgeButtonTest {
    private ActivityController<MainActivity> controller;
    private FridgeButtonAppliance fridge;
    private final States states = new States();

    /** The fridge button states the app posts. */
    public static class States {
        volatile FridgeButtonDeviceState last;

        @Subscribe
        public void on(FridgeButtonDeviceState state) {
            last = state;
        }
    }

    @Before
    public void setUp() throws Exception {
        freshApp();
        EventBus.getDefault().register(states);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(states);
        if (controller != null) controller.pause().stop().destroy();
        if (fridge != null) fridge.close();
    }

    private void awaitLeds(int leds) throws Exception {
        await("fridge leds " + leds, () -> fridge.leds == leds && states.last != null && states.last.led == leds);
    }

    @Test
    public void checkboxesShowAndSwitchTheButtonLeds() throws Exception {
        fridge = new FridgeButtonAppliance(Appliance.unhex("a1b2c3d4e525"), Appliance.unhex("00112233445566778899aabbccddeeff"),
                magics()[0], magics()[1]);
        fridge.leds = 0b1010;
        MainActivity main = (controller = startWith(fridge, "Fridge", true)).get();
        awaitLeds(0b1010);

        row(main, "Fridge").performClick();
        idle();
        assertTrue(current(main) instanceof FridgeButtonFragment);
        View screen = current(main).getView();
        layout(screen);
        int[] boxes = {R.id.cb_enabled_1, R.id.cb_enabled_2, R.id.cb_enabled_3, R.id.cb_enabled_4};
        for (int i = 0; i < 4; i++) {
            assertEquals("button " + (i + 1), i % 2 == 1, ((AppCompatCheckBox) screen.findViewById(boxes[i])).isChecked());
        }

        tap(screen.findViewById(R.id.cb_enabled_1));
        awaitLeds(0b1011);
        tap(screen.findViewById(R.id.cb_enabled_4));
        awaitLeds(0b0011);
        assertTrue(((AppCompatCheckBox) screen.findViewById(R.id.cb_enabled_1)).isChecked());
        assertFalse(((AppCompatCheckBox) screen.findViewById(R.id.cb_enabled_4)).isChecked());
    }
}
