/*
 * A single entry point that builds and fronts the SDK's service clients: user-pool sign-in,
 * identity-pool credentials and request signing, analytics, screencast, device sync and feedback.
 * configure creates one HTTP client and one data persistor and passes them to every client, so it
 * must run before any other instance method; until then the client fields are null. The user-pool
 * client exists only when pool id, client id and secret are all given, and the device-sync client
 * only once a push token is known. Methods that need a missing client report an error instead.
 * Sign-in and sign-out also reset the clients that depend on identity.
 */
package com.gardaria.syncleosdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.clients.SyncleoAnalyticsClient;
import com.gardaria.syncleosdk.clients.SyncleoDeviceSyncClient;
import com.gardaria.syncleosdk.clients.SyncleoFeedbackClient;
import com.gardaria.syncleosdk.clients.SyncleoIdentityPoolClient;
import com.gardaria.syncleosdk.clients.SyncleoScreencastClient;
import com.gardaria.syncleosdk.clients.SyncleoUserPoolClient;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.interfaces.IdentityCallback;
import com.gardaria.syncleosdk.interfaces.SignRequestCallback;
import com.gardaria.syncleosdk.interfaces.SyncleoDevicesCallback;
import com.gardaria.syncleosdk.interfaces.UserAttributesCallback;
import com.gardaria.syncleosdk.models.SyncleoFeedback;
import com.gardaria.syncleosdk.models.SyncleoSyncedDeviceRecord;
import com.gardaria.syncleosdk.utils.LoggingInterceptor;
import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The main class which contains all available methods for other side.
 */

public class SyncleoSDK {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SyncleoSDK instance;
    private OkHttpClient httpClient;
    private SyncleoDataPersistor dataPersistor;
    private SyncleoUserPoolClient userPoolClient;
    private SyncleoIdentityPoolClient identityPoolClient;
    private SyncleoAnalyticsClient analyticsClient;
    private SyncleoScreencastClient screencastClient;
    /**
     * Null until a push token arrives through configure or refreshToken.
     */
    private SyncleoDeviceSyncClient deviceSyncClient;
    private SyncleoFeedbackClient feedbackClient;

    public static final String SyncleoErrorDomain = "SyncleoErrorDomain";
    /**
     * Static and assigned in configure, so it is shared process-wide and replaced on every
     * configure call.
     */
    public static Context appContext;
    /**
     * Scheme, host and optional port (e.g. "http://127.0.0.1:8080") that every SDK call is sent to
     * instead of its own host; null (the default) keeps the real hosts. Requests are built and
     * signed for the real host, which they keep in their Host header.
     */
    public static String baseUrl;

    public static SyncleoSDK getInstance() {
        // The volatile field is read once into a local so the fast path and the return use the
        // same value; the lock is taken only while the instance is still null.
        SyncleoSDK sdkInstance = instance;
        if (sdkInstance == null) {
            synchronized (SyncleoSDK.class) {
                sdkInstance = instance;
                if (sdkInstance == null) {
                    instance = sdkInstance = new SyncleoSDK();
                }
            }
        }
        return sdkInstance;
    }

    /**
     * Each call builds new instances of the HTTP client, the persistor and every client from the
     * given configuration, replacing the previous ones.
     */
    public void configure(Context context, SyncleoSDKConfiguration configuration) {
        appContext = context;

        // One HTTP client with 30-second read and write timeouts is shared by the clients that
        // take one; analytics receives the screencast client instead.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        dataPersistor = new SyncleoDataPersistor();
        // A given phoneId is written into the persistor; when it is null nothing is written.
        if (configuration.phoneId != null) {
            dataPersistor.setPhoneId(configuration.phoneId);
        }

        // All three user-pool settings are required. If any is null the SDK runs without user
        // accounts and the user-pool methods report SyncleoErrorCodeNotSupported.
        if (configuration.userPoolId != null && configuration.authClientId != null && configuration.authClientSecret != null) {
            userPoolClient = new SyncleoUserPoolClient(httpClient, dataPersistor,
                    configuration.authClientId, configuration.authClientSecret, configuration.userPoolId);
        } else {
            userPoolClient = null;
        }

        // Built after the user-pool client because it takes that client, possibly null, as a
        // dependency. Screencast, analytics and feedback take the identity client, and analytics
        // also takes screencast, so the order of construction is fixed.
        identityPoolClient = new SyncleoIdentityPoolClient(httpClient, dataPersistor, configuration.identityPoolId, userPoolClient);
        String appName = configuration.appName;
        screencastClient = new SyncleoScreencastClient(httpClient, dataPersistor, appName, identityPoolClient);
        analyticsClient = new SyncleoAnalyticsClient(dataPersistor, screencastClient, appName, configuration.appBuild, configuration.appBuildDate, identityPoolClient);
        feedbackClient = new SyncleoFeedbackClient(httpClient, dataPersistor, appName, configuration.appBuild, configuration.appBuildDate, identityPoolClient);

        String pushToken = configuration.pushToken;
        // Without a push token no device-sync client is created, and listDevicesWithCallback then
        // reports an error.
        if (pushToken != null) {
            deviceSyncClient = new SyncleoDeviceSyncClient(httpClient, dataPersistor, pushToken, identityPoolClient);
        }
    }

    /**
     * Replaces the device-sync client with one built for the new token; a null token leaves the
     * current client, or its absence, unchanged.
     */
    public void refreshToken(String pushToken) {
        if (pushToken != null) {
            deviceSyncClient = new SyncleoDeviceSyncClient(httpClient, dataPersistor, pushToken, identityPoolClient);
        }
    }

    public String getPhoneId() {
        return dataPersistor.getPhoneId();
    }

    public void setPhoneId(String phoneId) {
        dataPersistor.setPhoneId(phoneId);
    }

    public String getIdentity() {
        return identityPoolClient.getIdentity();
    }

    public String getIdentityPoolId() {
        return identityPoolClient.getIdentityPoolId();
    }

    public void getIdentityWithCallback(@NonNull IdentityCallback callback) {
        identityPoolClient.getIdentityWithCallback(callback);
    }

    public void signRequest(@NonNull Request request, @NonNull SignRequestCallback callback) {
        identityPoolClient.signRequest(request, callback);
    }

    /**
     * Returns null when no user-pool client is configured; getUserId and getEmail behave the same
     * way.
     */
    public String getUsername() {
        if (userPoolClient != null) {
            return userPoolClient.getUsername();
        }
        return null;
    }

    public String getUserId() {
        if (userPoolClient != null) {
            return userPoolClient.getUserId();
        }
        return null;
    }

    public String getEmail() {
        if (userPoolClient != null) {
            return userPoolClient.getEmail();
        }
        return null;
    }

    /**
     * False whenever user accounts are not configured.
     */
    public boolean isAuthorized() {
        return userPoolClient != null && userPoolClient.isAuthorized();
    }

    public void signUpWithUsername(@NonNull String username,
                                   @NonNull String password,
                                   @NonNull String email,
                                   @NonNull ErrorCallback callback) {
        if (userPoolClient != null) {
            userPoolClient.signUpWithUsername(username, password, email, callback);
        } else {
            // The error carries only the domain and the NotSupported code, with no underlying
            // cause.
            callback.onError(new SyncleoError(SyncleoErrorDomain, SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
        }
    }

    public void confirmSignUpWithUsername(@NonNull String username,
                                          @NonNull String code,
                                          @NonNull ErrorCallback callback) {
        if (userPoolClient != null) {
            userPoolClient.confirmSignUpWithUsername(username, code, callback);
        } else {
            callback.onError(new SyncleoError(SyncleoErrorDomain, SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
        }
    }

    public void sendRestoreCodeWithUsername(@NonNull String username, @NonNull ErrorCallback callback) {
        if (userPoolClient != null) {
            userPoolClient.sendRestoreCodeWithUsername(username, callback);
        } else {
            callback.onError(new SyncleoError(SyncleoErrorDomain, SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
        }
    }

    public void restorePasswordWithUsername(@NonNull String username,
                                            @NonNull String code,
                                            @NonNull String newPassword,
                                            @NonNull ErrorCallback callback) {
        if (userPoolClient != null) {
            userPoolClient.restorePasswordWithUsername(username, code, newPassword, callback);
        } else {
            callback.onError(new SyncleoError(SyncleoErrorDomain, SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
        }
    }

    public void signInWithUsername(@NonNull final String username,
                                   @NonNull final String password,
                                   @NonNull final ErrorCallback callback) {
        if (userPoolClient != null) {
            // The caller's callback is wrapped so that, on success and before the caller is told,
            // identity credentials are cleared, the analytics connection is reset and device sync
            // resets its identity.
            userPoolClient.signInWithUsername(username, password, new ErrorCallback() {
                @Override
                public void onSuccess() {
                    identityPoolClient.clearCredentials();
                    analyticsClient.resetConnection();
                    if (deviceSyncClient != null) {
                        deviceSyncClient.resetIdentity();
                    }

                    callback.onSuccess();
                }

                @Override
                public void onError(@Nullable SyncleoError error) {
                    // On failure none of these resets is performed.
                    callback.onError(error);
                }
            });
        } else {
            callback.onError(new SyncleoError(SyncleoErrorDomain, SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
        }
    }

    public void getUserAttributesWithCallback(@NonNull UserAttributesCallback callback) {
        if (userPoolClient != null) {
            userPoolClient.getUserAttributesWithCallback(callback);
        } else {
            callback.onError(new SyncleoError(SyncleoErrorDomain, SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
        }
    }

    public void signOut() {
        // Does nothing when accounts are not configured or no user is signed in. Otherwise it
        // signs out and then performs the same resets as a successful sign-in.
        if (userPoolClient != null && userPoolClient.isAuthorized()) {
            userPoolClient.signOut();
            identityPoolClient.clearCredentials();
            analyticsClient.resetConnection();
            if (deviceSyncClient != null) {
                deviceSyncClient.resetIdentity();
            }
        }
    }

    public void trackEvent(@NonNull String eventName, @NonNull Map<String, Object> properties) {
        analyticsClient.track(eventName, properties);
    }

    public void trackScreen(@NonNull String screenName, @NonNull Map<String, Object> properties) {
        // Screen views use the same track call as events, with the screen name in the event-name
        // position, so this class does not tell them apart.
        analyticsClient.track(screenName, properties);
    }

    public void listDevicesWithCallback(@NonNull SyncleoDevicesCallback callback) {
        if (deviceSyncClient == null) {
            // A missing client is reported as an error wrapping a NullPointerException, not as
            // NotSupported.
            callback.onError(new SyncleoError(new NullPointerException("DeviceSyncClient is null")));
            return;
        }
        deviceSyncClient.listDevicesWithCallback(callback);
    }

    public void saveDevices(@NonNull List<SyncleoSyncedDeviceRecord> deviceRecords, @NonNull ErrorCallback callback) {
        if (deviceSyncClient == null) {
            callback.onError(new SyncleoError(new NullPointerException("DeviceSyncClient is null")));
            return;
        }
        deviceSyncClient.saveDevices(deviceRecords, callback);
    }

    public void findMeWithCode(int code, @NonNull ErrorCallback callback) {
        // Feedback calls need only configure to have run; they do not depend on the user-pool or
        // push-token settings.
        feedbackClient.findMeWithCode(code, callback);
    }

    public void sendFeedback(@NonNull SyncleoFeedback feedback, @NonNull ErrorCallback callback) {
        feedbackClient.sendFeedback(feedback, callback);
    }
}
