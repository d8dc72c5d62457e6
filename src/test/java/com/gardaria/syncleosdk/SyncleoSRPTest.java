package com.gardaria.syncleosdk;

import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.ui.auth.CloudSteps;
import com.gardaria.gourmia.utils.Promise;
import com.gardaria.syncleosdk.utils.SyncleoError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.gardaria.gourmia.AppScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SRP sign-in against a service that keeps only the password verifier. */
@RunWith(RobolectricTestRunner.class)
public class SyncleoSRPTest extends CloudSteps {

    @Before
    public void setUp() throws Exception {
        cloud.addUser("oliver", "oliver@example.com", "Right-pass1");
    }

    @Test
    public void theClaimIsHashedWithTheUserIdTheServiceNames() throws Exception {
        // The service matches the typed name in any case and names the stored one in USER_ID_FOR_SRP.
        assertNull(outcome(AuthManager.getInstance().signIn("OLIVER", "Right-pass1")));
        assertTrue(AuthManager.getInstance().isAuthorized());
        assertEquals("oliver", AuthManager.getInstance().getUsername());
        assertEquals("oliver@example.com", AuthManager.getInstance().getEmail());
    }

    @Test
    public void anUnknownUserIsRefusedBeforeTheChallenge() throws Exception {
        SyncleoError error = (SyncleoError) outcome(AuthManager.getInstance().signIn("nobody", "Right-pass1"));
        assertEquals("UserNotFoundException", error.userInfo.get("__type"));
        assertFalse(AuthManager.getInstance().isAuthorized());
        assertFalse(cloud.calls.contains("RespondToAuthChallenge"));
    }

    /** Null when the promise resolves, else its error. */
    static Object outcome(Promise p) throws Exception {
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        p.then(data -> done[0] = true).error(e -> {
            result[0] = e;
            done[0] = true;
        });
        await("answer", () -> done[0]);
        return result[0];
    }
}
