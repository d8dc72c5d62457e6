package com.gardaria.gourmia.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.auth.SignInActivity;
import com.gardaria.gourmia.ui.rightscontrol.RightsControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.gardaria.gourmia.AppScreens.*;
import static com.gardaria.gourmia.ui.main.MainScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opened from the home list: the device sheet, the demo switch, the account and rights rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
    }

    private static MainActivity settings(ActivityController<MainActivity> main) {
        MainActivity screen = main.get();
        assertTrue(openSettings(screen) instanceof SettingsFragment);
        return screen;
    }

    private static List<String> settingsTitles(MainActivity screen) {
        return titles(list(screen, R.id.rl_devices));
    }

    private static void home(MainActivity screen) {
        screen.onBackPressed();
        idle();
        assertTrue(current(screen) instanceof PlaceholderFragment);
    }

    @Test
    public void renameAndUnpairChangeBothLists() throws Exception {
        store(appliance(21, "a1b2c3d4e5f6", "00112233445566778899aabbccddeeff"), "Kitchen cooker");
        store(appliance(3, "a1b2c3d4e5f7", "00112233445566778899aabbccddeef0"), "Tea kettle");
        MainActivity screen = settings(main = fromWelcome(R.id.action_skip));
        assertEquals(Arrays.asList("Kitchen cooker", "Tea kettle"), settingsTitles(screen));
        assertEquals("a1:b2:c3:d4:e5:f6", text(row(list(screen, R.id.rl_devices), R.id.title, "Kitchen cooker"), R.id.subtitle));

        sheet(screen, "Kitchen cooker", R.id.action_rename_device);
        android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input)).setText("Stove");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Stove", "Tea kettle"), settingsTitles(screen));

        sheet(screen, "Tea kettle", R.id.action_unpair);
        assertEquals(Arrays.asList("Stove"), settingsTitles(screen));
        UserDevice kettle = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAllUserDevices().get(1);
        assertTrue(kettle.isDeleted());

        home(screen);
        assertTrue(row(screen, "Stove") != null);
        assertNull(row(screen, "Kitchen cooker"));
        assertNull(row(screen, "Tea kettle"));
    }

    @Test
    public void unpairingWithDemoOnPutsTheTypesDemoDeviceInItsPlace() throws Exception {
        store(appliance(21, "a1b2c3d4e5f6", "00112233445566778899aabbccddeeff"), "Kitchen cooker");
        MainActivity screen = settings(main = fromWelcome(R.id.action_demo));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.sc_demo_mode)).isChecked());
        assertFalse(settingsTitles(screen).contains("GMC-650 Demo"));

        sheet(screen, "Kitchen cooker", R.id.action_unpair);
        assertFalse(settingsTitles(screen).contains("Kitchen cooker"));
        home(screen);
        assertNull(row(screen, "Kitchen cooker"));
        assertTrue(row(screen, "GMC-650 Demo") != null);
    }

    @Test
    public void demoSwitchFollowsWhateverTurnsItAndDemoRowsHaveNoSheet() throws Exception {
        MainActivity screen = settings(main = fromWelcome(R.id.action_skip));
        SwitchCompat demo = screen.findViewById(R.id.sc_demo_mode);
        assertFalse(demo.isChecked());

        demo.setChecked(true); // a drag of the thumb: checked, not pressed
        idle();
        assertEquals(12, settingsTitles(screen).size());
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(list(screen, R.id.rl_devices), R.id.title, "GPC-800 Demo").performClick();
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        demo.performClick();
        idle();
        assertEquals(0, settingsTitles(screen).size());
        home(screen);
        assertNull(row(screen, "GPC-800 Demo"));
    }

    @Test
    public void signedOutTheAccountRowOpensSignInAndRightsControlOpens() throws Exception {
        MainActivity screen = settings(main = fromWelcome(R.id.action_skip));
        assertEquals(screen.getString(R.string.sign_in), ((TextView) screen.findViewById(R.id.tv_gourmia_account_action)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_gourmia_account).getVisibility());

        screen.findViewById(R.id.ll_gourmia_account).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.ll_rights_control).performClick();
        Intent rights = shadowOf(screen).getNextStartedActivity();
        assertEquals(RightsControlActivity.class.getName(), rights.getComponent().getClassName());
        RightsControlActivity rightsScreen = Robolectric.buildActivity(RightsControlActivity.class, rights).setup().get();
        assertEquals(screen.getString(R.string.rights_control), rightsScreen.getSupportActionBar().getTitle().toString());
    }
}
