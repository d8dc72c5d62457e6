package com.gardaria.gourmia.ui.main.devices.cooker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gardaria.gourmia.AppScreens;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.CookerAppliance;

import org.robolectric.android.controller.ActivityController;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static com.gardaria.gourmia.AppScreens.current;
import static com.gardaria.gourmia.AppScreens.frame;
import static com.gardaria.gourmia.AppScreens.freshApp;
import static com.gardaria.gourmia.AppScreens.magics;
import static com.gardaria.gourmia.AppScreens.openWith;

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
        freshApp();
        CookerAppliance appliance = new CookerAppliance(type, Appliance.unhex("a1b2c3d4e5f6"),
                Appliance.unhex("00112233445566778899aabbccddeeff"), magics()[0], magics()[1]);
        CookerScreens screens = new CookerScreens(appliance, openWith(appliance, TITLE));
        awaitFrames("connected", () -> appliance.state.containsKey(0x80));
        return screens;
    }

    /** Presses the cooker's row in the home list and returns the screen it opens. */
    <T extends Fragment> T openRow(Class<T> screen) throws Exception {
        awaitFrames("row", () -> row() != null);
        row().performClick();
        return screen(screen);
    }

    <T extends Fragment> T screen(Class<T> screen) throws Exception {
        awaitFrames(screen.getSimpleName(), () -> screen.isInstance(current(main)));
        frame();
        return screen.cast(current(main));
    }

    private View row() {
        return AppScreens.row(main.findViewById(R.id.lst_menu_items), R.id.title, TITLE);
    }

    View view(int id) {
        return current(main).getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Presses an item of the screen's toolbar menu, then lets the next frames run. */
    void menu(int item) {
        AppScreens.menu(main, item);
        frame();
    }

    /** The data of the last command of this code the cooker got, waiting for it. */
    byte[] received(int cmd) throws Exception {
        awaitFrames("command " + cmd, () -> appliance.state.containsKey(cmd));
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
