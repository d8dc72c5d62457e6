package com.gardaria.gourmia.ui.support;

import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.auth.CloudSteps;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Appliance;
import com.gardaria.syncleosdk.SyncleoSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static com.gardaria.gourmia.AppScreens.await;
import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.magics;
import static com.gardaria.gourmia.AppScreens.openWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportTest extends CloudSteps {
    private static final String MAC = "a1b2c3d4e5f6";
    private static final byte[] TOKEN = Appliance.unhex("0123456789abcdef0123456789abcdef");
    private Appliance kettle;
    private ActivityController<MainActivity> controller;
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        if (controller != null) controller.pause().stop().destroy();
        if (kettle != null) kettle.close();
    }

    @Test
    public void feedbackSendsTheTextWithTheDiscoveredDevices() throws Exception {
        cloud.addUser("lena", "lena@example.com", "Lena-pass1");
        CloudSteps.signIn("lena", "Lena-pass1");
        kettle = new Appliance(9, Appliance.unhex(MAC), TOKEN, magics()[0], magics()[1]);
        MainActivity main = (controller = openWith(kettle, "Kettle")).get();
        await("kettle discovered", () -> main.getDiscoveredDevices().containsKey(MAC));

        View screen = support(main, 0, "FeedbackFragment");
        assertEquals("lena@example.com", ((EditText) screen.findViewById(R.id.et_email)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_feedback)).setText("The kettle beeps twice");
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);

        await("feedback answered", () -> dialog().contains("Your feedback has been sent"));
        assertTrue(dialog().contains("Success"));
        Map<String, Object> sent = cloud.feedback.get(0);
        assertEquals("The kettle beeps twice", sent.get("text"));
        assertEquals("lena@example.com", sent.get("email"));
        assertEquals(cloud.identityOf("lena"), sent.get("identityId"));
        List<?> devices = (List<?>) sent.get("devices");
        assertEquals(1, devices.size());
        Map<?, ?> sentKettle = (Map<?, ?>) devices.get(0);
        assertEquals(MAC, sentKettle.get("mac"));
        assertEquals(9.0, sentKettle.get("type"));
        assertEquals(Appliance.hex(TOKEN), sentKettle.get("token"));
        assertEquals("control", sentKettle.get("mode"));
    }

    @Test
    public void findMeAcceptsAnIssuedCodeOnce() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        int code = cloud.issueFindMeCode();

        enter(support(main, 1, "FindMeFragment"), code);
        await("code verified", () -> dialog().contains("Code was verified"));
        assertTrue(dialog().contains("Support personnel is received your code"));
        assertEquals(SyncleoSDK.getInstance().getPhoneId(), cloud.foundPhones.get(code).get("phone_id"));
        // the install and update times are sent as UTC, whatever the phone's time zone
        PackageInfo app = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(new Date(app.firstInstallTime)), cloud.foundPhones.get(code).get("app_install"));
        assertEquals(utc.format(new Date(app.lastUpdateTime)), cloud.foundPhones.get(code).get("app_update"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        enter(support(main, 1, "FindMeFragment"), code);
        await("code refused", () -> dialog().contains("Invalid code provided"));
        assertTrue(dialog().contains("Oops"));
        assertEquals(1, cloud.foundPhones.size());
    }

    @Test
    public void feedbackAndFindMeClosedBeforeTheirAnswerCrashNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler uncaught = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
        try {
            MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
            View feedback = support(main, 0, "FeedbackFragment");
            ((EditText) feedback.findViewById(R.id.et_email)).setText("lena@example.com");
            ((EditText) feedback.findViewById(R.id.et_feedback)).setText("The kettle beeps twice");
            cloud.feedbackHeld = new CountDownLatch(1);
            ((Toolbar) feedback.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
            await("feedback received", () -> cloud.feedback.size() == 1);
            close(main, "FeedbackFragment");
            cloud.feedbackHeld.countDown();

            int code = cloud.issueFindMeCode();
            cloud.feedbackHeld = new CountDownLatch(1);
            enter(support(main, 1, "FindMeFragment"), code);
            await("code received", () -> cloud.foundPhones.containsKey(code));
            close(main, "FindMeFragment");
            cloud.feedbackHeld.countDown();
            // the same code again is refused
            cloud.feedbackHeld = new CountDownLatch(1);
            enter(support(main, 1, "FindMeFragment"), code);
            await("code received again", () -> cloud.calls.stream().filter(call -> call.contains("/findme/")).count() == 2);
            close(main, "FindMeFragment");
            cloud.feedbackHeld.countDown();

            Thread.sleep(1000);
            idle();
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            if (cloud.feedbackHeld != null) cloud.feedbackHeld.countDown();
            Thread.setDefaultUncaughtExceptionHandler(uncaught);
        }
    }

    /** Back on the wait dialog, then the support screen's close button. */
    private static void close(MainActivity main, String tag) {
        ShadowDialog.getLatestDialog().onBackPressed();
        Toolbar toolbar = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        main.getSupportFragmentManager().executePendingTransactions();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** Presses the home screen's support action and picks an option; returns the screen it opens. */
    private static View support(MainActivity main, int option, String tag) {
        main.findViewById(R.id.action_support).performClick();
        idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void enter(View pinPad, int code) {
        int[] buttons = {R.id.btn_button0, R.id.btn_button1, R.id.btn_button2, R.id.btn_button3, R.id.btn_button4,
                R.id.btn_button5, R.id.btn_button6, R.id.btn_button7, R.id.btn_button8, R.id.btn_button9};
        for (char digit : String.format("%06d", code).toCharArray()) {
            pinPad.findViewById(buttons[digit - '0']).performClick();
        }
    }
}
