package com.gardaria.gourmia.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.stubs.CloudService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.gardaria.gourmia.AppScreens.await;
import static com.gardaria.gourmia.AppScreens.freshApp;
import static com.gardaria.gourmia.AppScreens.shownTexts;
import static com.gardaria.gourmia.AppScreens.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the cloud tests share: the account service stand-in, the sign-in a user does, reading dialogs. A test
 * that extends it gets a fresh app talking to a new account service (cloud) for each test, closed after it.
 */
public abstract class CloudSteps {
    /** The account service of this test. */
    protected CloudService cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = cloud();
    }

    @After
    public void closeCloud() {
        cloud.close();
    }

    /**
     * A fresh app (empty database) whose SDK talks to a new account service; returns once this phone's push
     * registration has reached the service and the calls have stopped.
     */
    public static CloudService cloud() throws Exception {
        freshApp();
        Config config = Config.INSTANCE;
        CloudService cloud = new CloudService(config.getGourniaUserPool(), config.getAuthClientId(),
                config.getAuthClientSecret(), config.getGourniaIdentityPool());
        config.setCloudUrl(cloud.url);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Earlier tests' apps retry their registration too, now against this service: up to 30 s.
        await("push registration", () -> cloud.subscribed(token, "devices") && cloud.quietFor() > 1200, 30000);
        return cloud;
    }

    /** Signs in from the welcome screen with the sign-in screen; returns the welcome screen, gone to MainActivity. */
    public static WelcomeActivity signIn(String username, String password) throws Exception {
        WelcomeActivity welcome = welcome(R.id.action_sign_in);
        ShadowActivity.IntentForResult openSignIn = shadowOf(welcome).getNextStartedActivityForResult();
        SignInActivity signIn = open(openSignIn, SignInActivity.class);
        type(signIn, R.id.et_user_id, username);
        type(signIn, R.id.et_password, password);
        button(signIn, "Sign in").performClick();
        await("signed in", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(welcome).receiveResult(openSignIn.intent, Activity.RESULT_OK, null);
        return welcome;
    }

    /** Waits until the user's identity is known at the service and the calls sign-in starts have stopped. */
    protected void awaitSignInSettled(String username) throws Exception {
        await("identity", () -> cloud.identityOf(username) != null && cloud.quietFor() > 1200);
    }

    /** Opens the screen an activity started for a result. */
    public static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> screen) {
        return Robolectric.buildActivity(screen, started.intent).setup().get();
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
        return d != null && d.isShowing() ? shownTexts(d.getWindow().getDecorView()) : "";
    }
}
