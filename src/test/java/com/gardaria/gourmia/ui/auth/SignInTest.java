package com.gardaria.gourmia.ui.auth;

import android.support.design.widget.TextInputLayout;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.gourmia.utils.Promise;
import com.gardaria.stubs.CloudService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static android.app.Activity.RESULT_OK;
import static com.gardaria.gourmia.ui.auth.CloudSteps.await;
import static com.gardaria.gourmia.ui.auth.CloudSteps.button;
import static com.gardaria.gourmia.ui.auth.CloudSteps.dialog;
import static com.gardaria.gourmia.ui.auth.CloudSteps.started;
import static com.gardaria.gourmia.ui.auth.CloudSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private CloudService cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudSteps.cloud();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPasswordThenTheNextStartSkipsWelcome() throws Exception {
        cloud.addUser("oliver", "oliver@example.com", "Right-pass1");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.action_sign_in).performClick();
        ShadowActivity.IntentForResult open = started(welcome, SignInActivity.class);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, open.intent).setup().get();
        TextInputLayout user = signIn.findViewById(R.id.til_user_id);
        TextInputLayout password = signIn.findViewById(R.id.til_password);

        button(signIn, "Sign in").performClick();
        assertEquals(signIn.getString(R.string.username_is_required), String.valueOf(user.getError()));
        type(signIn, R.id.et_user_id, "oliver");
        button(signIn, "Sign in").performClick();
        assertEquals(signIn.getString(R.string.password_is_required), String.valueOf(password.getError()));

        type(signIn, R.id.et_password, "Wrong-pass1");
        button(signIn, "Sign in").performClick();
        await("wrong password refused", () -> dialog().contains("Incorrect username or password."));
        assertTrue(dialog().contains("Sign-in failed"));
        assertFalse(AuthManager.getInstance().isAuthorized());

        type(signIn, R.id.et_password, "Right-pass1");
        button(signIn, "Sign in").performClick();
        await("signed in", signIn::isFinishing);
        assertEquals(RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(welcome).receiveResult(open.intent, RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        WelcomeActivity nextStart = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(nextStart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nextStart.isFinishing());
    }

    @Test
    public void anUnconfirmedAccountGoesToTheConfirmationScreen() throws Exception {
        Promise signedUp = AuthManager.getInstance().signUp("nina", "nina@example.com", "Nina-pass1");
        boolean[] done = new boolean[1];
        signedUp.then(r -> done[0] = true);
        await("signed up", () -> done[0]);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.action_sign_in).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started(welcome, SignInActivity.class).intent).setup().get();
        type(signIn, R.id.et_user_id, "nina");
        type(signIn, R.id.et_password, "Nina-pass1");
        button(signIn, "Sign in").performClick();

        ShadowActivity.IntentForResult confirm = started(signIn, SignUpConfirmActivity.class);
        assertEquals("nina", confirm.intent.getStringExtra("username"));
        SignUpConfirmActivity confirmScreen = Robolectric.buildActivity(SignUpConfirmActivity.class, confirm.intent).setup().get();
        type(confirmScreen, R.id.et_code, cloud.mail("nina"));
        button(confirmScreen, confirmScreen.getString(R.string.confirm)).performClick();
        await("confirmed", confirmScreen::isFinishing);
        shadowOf(signIn).receiveResult(confirm.intent, RESULT_OK, null);
        assertTrue(signIn.isFinishing());
        assertEquals(RESULT_OK, shadowOf(signIn).getResultCode());

        CloudSteps.signIn("nina", "Nina-pass1");
        assertTrue(AuthManager.getInstance().isAuthorized());
    }
}
