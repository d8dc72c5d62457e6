package com.gardaria.gourmia;

import android.content.Intent;

import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void local() {
        LocalEndpoints.use();
    }

    @Test
    public void showsItsFourActionsAndSkipOpensMainActivity() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        for (int id : new int[]{R.id.action_sign_in, R.id.action_registration, R.id.action_demo, R.id.action_skip}) {
            assertTrue(welcome.findViewById(id).isShown());
        }

        welcome.findViewById(R.id.action_skip).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.findViewById(R.id.container).isShown());
    }
}
