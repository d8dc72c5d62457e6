package com.gardaria.gourmia.ui.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.gardaria.gourmia.AppScreens.fromWelcome;
import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends CloudSteps {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void theSettingsAccountRowSignsOutAndSignInThenOffersTheUsername() throws Exception {
        cloud.addUser("rosa", "rosa@example.com", "Rosa-pass1");
        MainActivity activity = (controller = fromWelcome(signIn("rosa", "Rosa-pass1"))).get();
        assertTrue(openSettings(activity) instanceof SettingsFragment);
        TextView action = activity.findViewById(R.id.tv_gourmia_account_action);
        TextView account = activity.findViewById(R.id.tv_gourmia_account);
        assertEquals(activity.getString(R.string.sign_out), action.getText().toString());
        assertEquals(activity.getString(R.string.signed_in_as, "rosa"), account.getText().toString());

        activity.findViewById(R.id.ll_gourmia_account).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AuthManager.getInstance().isAuthorized());
        assertEquals(activity.getString(R.string.sign_in), action.getText().toString());
        assertEquals(View.GONE, account.getVisibility());

        activity.findViewById(R.id.ll_gourmia_account).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        assertEquals("rosa", ((EditText) screen.findViewById(R.id.et_user_id)).getText().toString());
    }
}
