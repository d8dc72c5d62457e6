package com.gardaria.gourmia.ui.main.devices.cooker;

import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.commands.gmc650.CmdMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The manual cooking screen, opened from the home list, and what its Cook action sends. */
@RunWith(RobolectricTestRunner.class)
public class CookerManualTest {

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void select(CookerScreens s, int position) {
        ((AppCompatSpinner) s.view(R.id.sp_program)).setSelection(position);
        frame();
    }

    @Test
    public void programTimeAndTemperatureAreWhatCookSends() throws Exception {
        try (CookerScreens s = CookerScreens.start(21)) {
            s.openRow(CookerManualFragment.class);

            select(s, 2); // roast: 300..425 °F by 5, 0:30..3:00
            assertEquals("01:00", s.text(R.id.tv_timer));
            assertEquals("355°F", s.text(R.id.tv_temperature_value));
            ((SeekBar) s.view(R.id.sb_temperature)).setProgress(20);
            assertEquals("400°F", s.text(R.id.tv_temperature_value));
            s.pickTime(1, 45);
            assertEquals("01:45", s.text(R.id.tv_timer));

            s.menu(R.id.action_cook);
            assertEquals(3, s.received(1)[0]);
            assertEquals(400, le(s.appliance.state.get(2)).getShort());
            assertEquals(6300, le(s.appliance.state.get(3)).getInt());
        }
    }

    @Test
    public void leftTheScreenNoLongerWatchesTheFirmwareVersions() throws Exception {
        try (CookerScreens s = CookerScreens.start(21)) {
            s.openRow(CookerManualFragment.class);
            assertTrue(s.main.getLastFirmwareVersions().hasObservers());
            s.main.onBackPressed();
            frame();
            assertFalse(s.main.getLastFirmwareVersions().hasObservers());
        }
    }

    @Test
    public void timeStopsAtTheProgramMaximumAndBelowItsMinimumIsRefused() throws Exception {
        try (CookerScreens s = CookerScreens.start(10)) {
            s.openRow(CookerManualFragment.class); // rice: 0:09..0:15, 0:12
            assertEquals("00:12", s.text(R.id.tv_timer));

            s.pickTime(0, 20);
            assertEquals("00:15", s.text(R.id.tv_timer));
            s.pickTime(0, 5);
            assertEquals("Choose a time between 00:09 and 00:15", ShadowToast.getTextOfLatestToast());
            assertEquals("00:15", s.text(R.id.tv_timer));

            s.menu(R.id.action_cook);
            assertEquals(1, s.received(1)[0]);
            assertEquals(900, le(s.appliance.state.get(3)).getInt());
            assertFalse(s.appliance.state.containsKey(2)); // the pressure cooker takes no temperature
        }
    }

    @Test
    public void airFryerSendsCelsiusAndShowsFahrenheit() throws Exception {
        try (CookerScreens s = CookerScreens.start(12)) {
            s.openRow(CookerManualFragment.class); // turbo: 30..230 °C by 10, 230
            assertEquals("450°F", s.text(R.id.tv_temperature_value));
            ((SeekBar) s.view(R.id.sb_temperature)).setProgress(6);
            assertEquals("200°F", s.text(R.id.tv_temperature_value));

            s.menu(R.id.action_cook);
            assertEquals(1, s.received(1)[0]);
            assertEquals(90, le(s.appliance.state.get(2)).getShort());
            assertEquals(300, le(s.appliance.state.get(3)).getInt());
        }
    }

    @Test
    public void sousVidePresetSetsTheProgramAndCelsiusIsSent() throws Exception {
        try (CookerScreens s = CookerScreens.start(9)) {
            s.openRow(CookerManualFragment.class);
            s.view(R.id.rb_fish).performClick();
            frame();
            assertEquals("00:45", s.text(R.id.tv_timer));
            assertEquals("140°F", s.text(R.id.tv_temperature_value));

            s.menu(R.id.action_cook);
            assertEquals(2700, le(s.received(3)).getInt());
            assertEquals(60f, le(s.appliance.state.get(2)).getFloat(), 0.01f);
        }
    }

    @Test
    public void gsv165SendsFahrenheit() throws Exception {
        try (CookerScreens s = CookerScreens.start(27)) {
            s.openRow(CookerManualFragment.class); // 0..95 °C, 60
            assertEquals("140°F", s.text(R.id.tv_temperature_value));

            s.menu(R.id.action_cook);
            assertEquals(1200, le(s.received(3)).getInt());
            assertEquals(140, le(s.appliance.state.get(2)).getShort());
        }
    }

    @Test
    public void stewIsTheModeTheCommandNames() throws Exception {
        try (CookerScreens s = CookerScreens.start(21)) {
            s.openRow(CookerManualFragment.class);
            select(s, 9);
            s.menu(R.id.action_cook);
            assertEquals(CmdMode.MODE_STEW, s.received(1)[0]);
            s.screen(CookerCookFragment.class);
            assertTrue(s.text(R.id.tv_cook_params).startsWith("Stew"));
        }
    }

    @Test
    public void coolingSwitchSendsAndFollowsTheCooker() throws Exception {
        try (CookerScreens s = CookerScreens.start(21)) {
            s.openRow(CookerManualFragment.class);
            SwitchCompat cooling = (SwitchCompat) s.view(R.id.sc_cooling);
            tap(cooling);
            frame();
            assertEquals(1, s.received(6)[0]);
            awaitFrames("on", cooling::isChecked);

            s.appliance.push(6, new byte[]{0}); // turned off on the cooker
            awaitFrames("off", () -> !cooling.isChecked());
        }
    }
}
