package com.gardaria.syncleosdk;

import com.gardaria.gourmia.api.Api;
import com.gardaria.gourmia.api.AuthManager;
import com.gardaria.gourmia.ui.auth.CloudSteps;
import com.gardaria.syncleosdk.interfaces.SignRequestCallback;
import com.gardaria.syncleosdk.utils.SyncleoError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.gardaria.gourmia.AppScreens.await;
import static com.gardaria.syncleosdk.SyncleoSRPTest.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Signed calls (SigV4, checked by the service) with credentials and tokens that expire: the SDK renews them
 * before it signs, and a refresh token the service no longer knows signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncleoSigningTest extends CloudSteps {

    @Before
    public void setUp() throws Exception {
        cloud.addUser("oliver", "oliver@example.com", "Right-pass1");
        cloud.tokenSeconds = 5;
        cloud.credentialSeconds = 5;
    }

    @Test
    public void expiredCredentialsAndTokensAreRenewedForTheSameIdentity() throws Exception {
        assertNull(outcome(AuthManager.getInstance().signIn("oliver", "Right-pass1")));
        awaitSignInSettled("oliver");
        assertNull(outcome(Api.INSTANCE.deviceList()));
        String identity = SyncleoSDK.getInstance().getIdentity();
        long getIds = count("GetId"), credentials = count("GetCredentialsForIdentity"), auths = count("InitiateAuth");

        Thread.sleep(5100);
        assertNull(outcome(Api.INSTANCE.deviceList()));
        assertEquals(identity, SyncleoSDK.getInstance().getIdentity());
        assertEquals(getIds, count("GetId"));
        assertEquals(credentials + 1, count("GetCredentialsForIdentity"));
        assertEquals(auths + 1, count("InitiateAuth"));
    }

    @Test
    public void aRefreshTokenTheServiceDroppedSignsTheUserOut() throws Exception {
        assertNull(outcome(AuthManager.getInstance().signIn("oliver", "Right-pass1")));
        awaitSignInSettled("oliver");
        assertNull(outcome(Api.INSTANCE.deviceList()));
        cloud.signOutEverywhere("oliver");

        Thread.sleep(5100);
        SyncleoError error = (SyncleoError) outcome(Api.INSTANCE.deviceList());
        assertEquals("NotAuthorizedException", error.userInfo.get("__type"));
        assertFalse(AuthManager.getInstance().isAuthorized());
    }

    @Test
    public void aDeleteWithAQueryAndALowercaseHeaderIsSignedByTheStandardRules() throws Exception {
        String query = "?name=Kitchen%20kettle&count=2";
        Request request = new Request.Builder().url("https://feedback.api.syncleo-iot.com/v1/items" + query)
                .header("accept", "application/json").method("DELETE", null).build();
        Request[] signed = new Request[1];
        SyncleoSDK.getInstance().signRequest(request, new SignRequestCallback() {
            @Override
            public void onSuccess(Request signedRequest) {
                signed[0] = signedRequest;
            }

            @Override
            public void onError(SyncleoError error) {
            }
        });
        await("signed", () -> signed[0] != null);
        assertEquals("DELETE", signed[0].method());
        String authorization = signed[0].header("Authorization");
        assertTrue(authorization, authorization.contains("SignedHeaders=accept;host;"));
        // The service takes the signature and only then finds no such call.
        int status = new OkHttpClient().newCall(signed[0].newBuilder().url(HttpUrl.parse(cloud.url + "/v1/items" + query)).build())
                .execute().code();
        assertEquals(404, status);
    }

    private long count(String op) {
        synchronized (cloud.calls) {
            return cloud.calls.stream().filter(op::equals).count();
        }
    }
}
