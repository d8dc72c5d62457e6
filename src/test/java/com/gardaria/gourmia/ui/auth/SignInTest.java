package com.gardaria.gourmia.ui.auth;

import android.support.design.widget.TextInputLayout;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.gourmia.utils.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static android.app.Activity.RESULT_OK;
import static com.gardaria.gourmia.AppScreens.await;
import static com.gardaria.gourmia.AppScreens.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends CloudSteps {

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPasswordThenTheNextStartSkipsWelcome() throws Exception {
        cloud.addUser("oliver", "oliver@example.com", "Right-pass1");
        WelcomeActivity welcome = welcome(R.id.action_sign_in);
        ShadowActivity.IntentForResult openSignIn = started(welcome, SignInActivity.class);
        SignInActivity signIn = open(openSignIn, SignInActivity.class);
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
        shadowOf(welcome).receiveResult(openSignIn.intent, RESULT_OK, null);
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

        WelcomeActivity welcome = welcome(R.id.action_sign_in);
        SignInActivity signIn = open(started(welcome, SignInActivity.class), SignInActivity.class);
        type(signIn, R.id.et_user_id, "nina");
        type(signIn, R.id.et_password, "Nina-pass1");
        button(signIn, "Sign in").performClick();

        ShadowActivity.IntentForResult confirm = started(signIn, SignUpConfirmActivity.class);
        assertEquals("nina", confirm.intent.getStringExtra("username"));
        SignUpConfirmActivity confirmScreen = open(confirm, SignUpConfirmActivity.class);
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
