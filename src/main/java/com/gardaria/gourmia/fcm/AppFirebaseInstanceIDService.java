/*
 * Reacts to a new Firebase messaging token by logging it, passing it to the SyncleoSDK, and then
 * having SubscriptionService register all push subscriptions again.
 */
package com.gardaria.gourmia.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.gardaria.gourmia.service.SubscriptionService;
import com.gardaria.syncleosdk.SyncleoSDK;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "SVInstanceIDService";

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The SDK is given the new token before the push subscriptions are registered again.
        SyncleoSDK.getInstance().refreshToken(refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        SubscriptionService.RegisterAllPushes(this);
    }

}
