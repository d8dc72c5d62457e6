package com.gardaria.gourmia.ui.auth;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static android.app.Activity.RESULT_OK;
import static com.gardaria.gourmia.AppScreens.await;
import static com.gardaria.gourmia.AppScreens.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends CloudSteps {

    @Test
    public void registrationConfirmsTheMailedCodeSignsInAndOpensMainActivity() throws Exception {
        WelcomeActivity welcome = welcome(R.id.action_registration);
        ShadowActivity.IntentForResult register = started(welcome, SignUpActivity.class);
        SignUpActivity signUp = open(register, SignUpActivity.class);
        type(signUp, R.id.et_user_id, "maria");
        type(signUp, R.id.et_email, "maria@example.com");
        type(signUp, R.id.et_password, "Pass-1234");
        button(signUp, signUp.getString(R.string.sign_up)).performClick();

        ShadowActivity.IntentForResult confirm = started(signUp, SignUpConfirmActivity.class);
        assertEquals("maria", confirm.intent.getStringExtra("username"));
        String code = cloud.mail("maria");
        SignUpConfirmActivity confirmScreen = open(confirm, SignUpConfirmActivity.class);
        type(confirmScreen, R.id.et_code, code.equals("123456") ? "654321" : "123456");
        button(confirmScreen, confirmScreen.getString(R.string.confirm)).performClick();
        await("wrong code refused", () -> dialog().contains("Invalid verification code provided, please try again."));
        assertTrue(dialog().contains("Confirmation failed"));

        type(confirmScreen, R.id.et_code, code);
        button(confirmScreen, confirmScreen.getString(R.string.confirm)).performClick();
        await("confirmed", confirmScreen::isFinishing);
        assertEquals(RESULT_OK, shadowOf(confirmScreen).getResultCode());

        shadowOf(signUp).receiveResult(confirm.intent, RESULT_OK, null);
        await("signed in", signUp::isFinishing);
        assertEquals(RESULT_OK, shadowOf(signUp).getResultCode());
        assertTrue(AuthManager.getInstance().isAuthorized());
        assertEquals("maria", AuthManager.getInstance().getUsername());

        shadowOf(welcome).receiveResult(register.intent, RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
