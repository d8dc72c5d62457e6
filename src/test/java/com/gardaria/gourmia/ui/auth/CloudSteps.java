package com.gardaria.gourmia.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.LocalEndpoints;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.stubs.CloudService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the cloud tests share: the account service stand-in, waiting, the sign-in a user does, reading dialogs. */
public final class CloudSteps {
    private CloudSteps() {
    }

    /**
     * A fresh app (empty database) whose SDK talks to a new account service; returns once this phone's push
     * registration has reached the service and the calls have stopped.
     */
    public static CloudService cloud() throws Exception {
        LocalEndpoints.use();
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DeviceManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Config config = Config.INSTANCE;
        CloudService cloud = new CloudService(config.getGourniaUserPool(), config.getAuthClientId(),
                config.getAuthClientSecret(), config.getGourniaIdentityPool());
        config.setCloudUrl(cloud.url);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Earlier tests' apps retry their registration too, now against this service: up to 30 s.
        await("push registration", () -> cloud.subscribed(token, "devices") && cloud.quietFor() > 1200, 30000);
        return cloud;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, condition, 10000);
    }

    private static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs in from the welcome screen with the sign-in screen; returns the welcome screen, gone to MainActivity. */
    public static WelcomeActivity signIn(String username, String password) throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.action_sign_in).performClick();
        ShadowActivity.IntentForResult open = shadowOf(welcome).getNextStartedActivityForResult();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, open.intent).setup().get();
        type(signIn, R.id.et_user_id, username);
        type(signIn, R.id.et_password, password);
        button(signIn, "Sign in").performClick();
        await("signed in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(welcome).receiveResult(open.intent, Activity.RESULT_OK, null);
        return welcome;
    }

    /** Waits for the next activity the screen starts for a result. */
    public static ShadowActivity.IntentForResult started(Activity from, Class<?> screen) throws Exception {
        await(screen.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The button that shows this text. */
    public static Button button(Activity screen, String text) {
        Button b = find(screen.getWindow().getDecorView(), text);
        assertTrue("no button " + text, b != null);
        return b;
    }

    private static Button find(View v, String text) {
        if (v instanceof Button && text.equalsIgnoreCase(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The texts of the dialog shown last, one per line ("" when none is showing). */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
