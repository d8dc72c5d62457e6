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
public class ForgotPasswordTest extends CloudSteps {

    @Test
    public void theMailedCodeSetsANewPasswordAndAWrongCodeIsShown() throws Exception {
        cloud.addUser("paul", "paul@example.com", "Old-pass1");
        WelcomeActivity welcome = welcome(R.id.action_sign_in);
        ShadowActivity.IntentForResult openSignIn = started(welcome, SignInActivity.class);
        SignInActivity signIn = open(openSignIn, SignInActivity.class);
        button(signIn, "Forgot password").performClick();

        ShadowActivity.IntentForResult openForgot = started(signIn, ForgotPasswordActivity.class);
        ForgotPasswordActivity forgot = open(openForgot, ForgotPasswordActivity.class);
        type(forgot, R.id.et_user_id, "paul");
        button(forgot, forgot.getString(R.string.send_code)).performClick();

        ShadowActivity.IntentForResult openConfirm = started(forgot, ForgotPasswordConfirmActivity.class);
        ForgotPasswordConfirmActivity confirm = open(openConfirm, ForgotPasswordConfirmActivity.class);
        await("code mailed", () -> cloud.mail("paul") != null);
        String code = cloud.mail("paul");
        type(confirm, R.id.et_code, code.equals("123456") ? "654321" : "123456");
        type(confirm, R.id.et_password, "New-pass2");
        button(confirm, "Set new password").performClick();
        await("wrong code shown", () -> dialog().contains("Invalid verification code provided, please try again."));
        assertTrue(dialog().contains("Forgot password failed"));

        type(confirm, R.id.et_code, code);
        button(confirm, "Set new password").performClick();
        await("new password set and signed in", confirm::isFinishing);
        assertEquals(RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(AuthManager.getInstance().isAuthorized());

        shadowOf(forgot).receiveResult(openConfirm.intent, RESULT_OK, null);
        assertEquals(RESULT_OK, shadowOf(forgot).getResultCode());
        shadowOf(signIn).receiveResult(openForgot.intent, RESULT_OK, null);
        assertEquals(RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(welcome).receiveResult(openSignIn.intent, RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
