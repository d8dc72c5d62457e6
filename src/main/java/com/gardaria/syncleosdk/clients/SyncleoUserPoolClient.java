/*
 * Calls the Cognito user pool JSON API through the inherited performAWSRequest for sign-up,
 * confirmation, password reset, SRP sign-in, token refresh and user attribute lookup. The
 * signed-in username and its id, access and refresh tokens are stored in the SyncleoDataPersistor
 * under keys built from the client id and the username. Sign-in starts USER_SRP_AUTH, passes each
 * returned challenge to handleChallenge and ends in handleAuthenticationResult, which writes the
 * tokens that every later read depends on. getIdentityLoginsWithCallback and
 * getUserAttributesWithCallback read those stored tokens; when a token has expired they go through
 * renewTokensWithCallback and then call themselves again. Concurrent refreshes for the same client
 * and user share one request through updateToken and updateCallbacks.
 */
package com.gardaria.syncleosdk.clients;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.gardaria.syncleosdk.interfaces.AWSRequestCallback;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.interfaces.IdentityLoginsCallback;
import com.gardaria.syncleosdk.interfaces.UserAttributesCallback;
import com.gardaria.syncleosdk.utils.Crypto;
import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;
import com.gardaria.syncleosdk.utils.SyncleoError;
import com.gardaria.syncleosdk.utils.SyncleoJWT;
import com.gardaria.syncleosdk.utils.SyncleoSRP;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * No token is cached in memory: every getter goes back to dataPersistor, so a change written there
 * is seen on the next call.
 */
public class SyncleoUserPoolClient extends SyncleoNetworkClient {
    /**
     * Key layout: the username lives at "<clientId>.username" and each token at
     * "<clientId>.<username>.<idToken|accessToken|refreshToken>"; an optional device key uses the
     * same per-user pattern.
     */
    private SyncleoDataPersistor dataPersistor;

    private String clientId;
    /**
     * Key for the HMAC-SHA256 secret hash that accompanies every request naming a user.
     */
    private String clientSecret;
    private String userPoolId;
    private String region;
    /**
     * Endpoint host derived from the region; every request in this class is sent to it.
     */
    private String host;

    /**
     * Client id and username, joined by a dot, of the refresh now in flight. It is null before the
     * first refresh and an empty string after one finishes, so a new call for the same pair joins
     * the running request only while it is actually running.
     */
    private String updateToken;
    /**
     * Callbacks waiting on the in-flight refresh. The list is flushed all at once when that
     * refresh ends, or failed when a refresh for another pair replaces it.
     */
    private List<ErrorCallback> updateCallbacks;

    public SyncleoUserPoolClient(OkHttpClient client, SyncleoDataPersistor dataPersistor, String clientId, String clientSecret, String userPoolId) {
        super(client);

        this.dataPersistor = dataPersistor;

        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.userPoolId = userPoolId;
        // The region is the text before the first underscore of the pool id. For example,
        // "eu-west-1_AbC123" gives region "eu-west-1" and host
        // "cognito-idp.eu-west-1.amazonaws.com". An id with no underscore yields the whole id as
        // the region.
        this.region = userPoolId.split("_")[0];
        this.host = String.format("cognito-idp.%s.amazonaws.com", this.region);

        // Starts empty; it is only ever filled and cleared by renewTokensWithCallback.
        this.updateCallbacks = new ArrayList<>();
    }

    /**
     * Returns null when no user is stored or that user has no id token. Expiry is not checked
     * here; callers read the exp claim themselves.
     */
    private SyncleoJWT getIdToken() {
        String username = this.getUsername();
        if (username == null) return null;

        // The key depends on the stored username, so tokens written for one user are never read
        // for another.
        byte[] idToken = this.dataPersistor.getPersistedData(String.format("%s.%s.%s", this.clientId, username, "idToken"));
        if (idToken == null) return null;

        return new SyncleoJWT(idToken);
    }

    /**
     * Same lookup as getIdToken but for the access token, which getUserAttributesWithCallback
     * sends to GetUser.
     */
    private SyncleoJWT getAccessToken() {
        String username = this.getUsername();
        if (username == null) return null;

        byte[] accessToken = this.dataPersistor.getPersistedData(String.format("%s.%s.%s", this.clientId, username, "accessToken"));
        if (accessToken == null) return null;

        return new SyncleoJWT(accessToken);
    }

    /**
     * The refresh token is returned as plain text and not parsed as a JWT. Its presence alone
     * decides isAuthorized.
     */
    private String getRefreshToken() {
        String username = this.getUsername();
        if (username == null) return null;

        byte[] refreshToken = this.dataPersistor.getPersistedData(String.format("%s.%s.%s", this.clientId, username, "refreshToken"));
        if (refreshToken == null) return null;

        return new String(refreshToken);
    }

    /**
     * Method for retrieving identity logins, suitable to FederatedPool as developer provider
     * In case of unauthorized user callback onError tells about it
     *
     * @param callback Callback that executed when identity logins receives or onError
     */
    void getIdentityLoginsWithCallback(@NonNull final IdentityLoginsCallback callback) {
        // With no stored username there are no keys to read, so the caller gets UserNotAuthorized
        // immediately.
        String username = this.getUsername();
        if (username == null) {
            callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotAuthorized, null));
            return;
        }

        SyncleoJWT idToken = this.getIdToken();

        if (idToken != null) {
            // The exp claim is in seconds and arrives from the JSON payload as a Double; it is
            // scaled to milliseconds to compare with the clock. Example: with exp 100 the expiry
            // is 100000 ms, so at now 99500 ms the delta is 500 and the cached token is used. At
            // exactly 100000 ms the token counts as expired.
            long timeInSeconds = ((Double) idToken.getPayload().get("exp")).longValue();
            Date expirationDate = new Date(timeInSeconds * 1000);
            long nowInMillis = System.currentTimeMillis();
            double delta = expirationDate.getTime() - nowInMillis;
            if (delta > 0) {
                Map<String, String> identityLogins = new HashMap<>();
                // The single login entry is keyed "<host>/<userPoolId>" and holds the raw,
                // still-encoded id token string.
                identityLogins.put(String.format("%s/%s", this.host, this.userPoolId), new String(idToken.getData()));

                callback.onSuccess(identityLogins);
                return;
            } else {
                // Expired id and access tokens are deleted before refreshing, so getIdToken and
                // getAccessToken return null until the refresh writes new ones.
                this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "idToken"), null);
                this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "accessToken"), null);
            }
        }

        // Reached when the id token is missing or expired. After a successful refresh the method
        // runs again and finds the fresh id token in the persistor.
        this.renewTokensWithCallback(new ErrorCallback() {
            @Override
            public void onSuccess() {
                getIdentityLoginsWithCallback(callback);
            }

            @Override
            public void onError(@Nullable SyncleoError error) {
                if (error != null && error.domain != null && error.domain.equals("SyncleoErrorDomain")) {
                    if (error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError)) {
                        // A NotAuthorizedException from the service means the refresh token was
                        // rejected, so it is deleted and isAuthorized becomes false. Any other
                        // error leaves the refresh token in place.
                        if (error.userInfo != null && error.userInfo.get("__type") != null && error.userInfo.get("__type").equals("NotAuthorizedException")) {
                            SyncleoUserPoolClient.this.dataPersistor.setPersistedData(String.format("%s.%s.%s",
                                    SyncleoUserPoolClient.this.clientId,
                                    SyncleoUserPoolClient.this.getUsername(),
                                    "refreshToken"), null);
                        }
                    }
                }

                // The error reaches the caller unchanged, whichever branch ran above.
                callback.onError(error);
            }
        });
    }

    /**
     * Method for renew tokens
     * All methods, that create tokens calls callback responsible for AWS responses
     * @param callback Callback that executed when tokens successfully renewed or in case of error
     */
    private void renewTokensWithCallback(@NonNull final ErrorCallback callback) {
        // Without a refresh token no renewal is possible, so the caller must sign in again.
        String refreshToken = this.getRefreshToken();
        if (refreshToken == null) {
            callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotAuthorized, null));
            return;
        }

        final String username = this.getUsername();
        final String token = String.format("%s.%s", this.clientId, username);
        // A refresh for this same client and user is already running, so this caller only queues
        // to receive its result.
        if (token.equals(this.updateToken)) {
            this.updateCallbacks.add(callback);
            return;
        } else {
            // A refresh for a different pair starts here, as does the first refresh. Callbacks
            // still queued for the earlier pair fail with UserNotAuthorized, and that earlier
            // request's reply will later be dropped by the token check.
            for (ErrorCallback cb: this.updateCallbacks) {
                cb.onError(new SyncleoError(
                        "SyncleoErrorDomain",
                        SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotAuthorized,
                        null));
            }
            this.updateCallbacks.clear();

            this.updateCallbacks.add(callback);
            this.updateToken = token;
        }

        // The secret hash is Base64, without line breaks, of an HMAC-SHA256 keyed with the client
        // secret over the username followed by the client id. For example, username "ann" with
        // client id "c1" signs the text "annc1".
        String secretInput = String.format("%s%s", username, this.clientId);
        String secretHash = Base64.encodeToString(Crypto.hmacSha256(this.clientSecret.getBytes(), secretInput.getBytes()), Base64.NO_WRAP);

        byte[] deviceKeyData = this.dataPersistor.getPersistedData(String.format("%s.%s.%s", this.clientId, username, "deviceKey"));
        // A stored device key is sent when present; otherwise the persistor's phone id is sent as
        // DEVICE_KEY.
        String deviceKey = deviceKeyData != null ? new String(deviceKeyData) : this.dataPersistor.getPhoneId();

        Map<String, String> authParameters = new HashMap<>();
        authParameters.put("REFRESH_TOKEN", refreshToken);
        authParameters.put("SECRET_HASH", secretHash);
        authParameters.put("DEVICE_KEY", deviceKey);

        Map<String, Object> bodyParameters = new HashMap<>();
        bodyParameters.put("AuthFlow", "REFRESH_TOKEN_AUTH");
        bodyParameters.put("ClientId", this.clientId);
        bodyParameters.put("AuthParameters", authParameters);

        // The refresh is an InitiateAuth call using the REFRESH_TOKEN_AUTH flow.
        this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.InitiateAuth", this.host, null, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                // If another pair has taken over updateToken since this request started, this
                // reply is ignored, because its waiters were already failed.
                if (!token.equals(SyncleoUserPoolClient.this.updateToken)) return;

                // The waiters are copied and the shared list is cleared before any callback runs.
                // A callback that starts a new refresh therefore begins with an empty queue
                // instead of being flushed a second time.
                final List<ErrorCallback> callbacks = new ArrayList<>(SyncleoUserPoolClient.this.updateCallbacks);
                SyncleoUserPoolClient.this.updateCallbacks.clear();
                // An empty token means no refresh is running, so the next call for this pair sends
                // a new request.
                SyncleoUserPoolClient.this.updateToken = "";

                Gson gson = new Gson();
                Map<String, Object> result = gson.fromJson(response, Map.class);

                // A refresh reply must carry AuthenticationResult. Any other reply fails every
                // waiter with NotSupported and passes the parsed reply as user info.
                Map<String, Object> authenticationResult = (Map<String, Object>) result.get("AuthenticationResult");
                if (authenticationResult != null) {
                    SyncleoUserPoolClient.this.handleAuthenticationResult(authenticationResult, new ErrorCallback() {
                        @Override
                        public void onSuccess() {
                            // Every waiter receives the same outcome; null entries are skipped.
                            for (ErrorCallback cb: callbacks) {
                                if (cb != null) {
                                    cb.onSuccess();
                                }
                            }
                        }

                        @Override
                        public void onError(@Nullable SyncleoError error) {
                            for (ErrorCallback cb: callbacks) {
                                if (cb != null) {
                                    cb.onError(error);
                                }
                            }
                        }
                    });
                } else {
                    for (ErrorCallback cb: callbacks) {
                        if (cb != null) {
                            cb.onError(new SyncleoError(
                                    "SyncleoErrorDomain",
                                    SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported,
                                    result));
                        }
                    }
                }
            }

            @Override
            public void onError(SyncleoError e) {
                // The same staleness check as on success, so only the current pair's waiters are
                // notified.
                if (!token.equals(SyncleoUserPoolClient.this.updateToken)) return;

                List<ErrorCallback> callbacks = new ArrayList<>(SyncleoUserPoolClient.this.updateCallbacks);
                SyncleoUserPoolClient.this.updateCallbacks.clear();
                SyncleoUserPoolClient.this.updateToken = "";

                for (ErrorCallback cb: callbacks) {
                    if (cb != null) {
                        cb.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Method for checking if user authorized
     *
     * @return Boolean that shows user if signed in
     */
    public boolean isAuthorized() {
        // Only a stored refresh token counts. A user whose id and access tokens have expired is
        // still reported as authorized.
        return getRefreshToken() != null;
    }

    /**
     * Method for getting the persisted username
     *
     * @return Persisted username or null otherwise
     */
    @Nullable
    public String getUsername() {
        // Stored at "<clientId>.username", outside the per-user token keys, so it can be read
        // before any token key can be built.
        byte[] username = this.dataPersistor.getPersistedData(String.format("%s.%s", this.clientId, "username"));

        return username != null ? new String(username) : null;
    }

    public String getUserId() {
        // Returns the "sub" claim of the stored id token. An empty string is returned when there
        // is no id token or no payload, and the token's expiry is not checked.
        if (this.getIdToken() == null) return "";

        Map<String, Object> payload = this.getIdToken().getPayload();
        if (payload != null) {
            return payload.get("sub").toString();
        } else {
            return "";
        }

    }

    public String getEmail() {
        // Same path as getUserId, but reads the "email" claim.
        if (this.getIdToken() == null) return "";

        Map<String, Object> payload = this.getIdToken().getPayload();
        if (payload!=null) {
            return payload.get("email").toString();
        } else {
            return "";
        }

    }

    /**
     * Method for sign up with username
     * Send password and email to provide further sign in actions
     * @param username Username generated by user that's uses to sing in
     * @param password Password generated by user that's uses to sing in
     * @param email e-mail to send confirmation code
     * @param callback Callback that executed after successful sign up
     */
    public void signUpWithUsername(@NonNull String username, @NonNull String password, @NonNull String email, @NonNull final ErrorCallback callback) {
        // Same secret hash as in renewTokensWithCallback, built from the username supplied by the
        // caller.
        String secretInput = String.format("%s%s", username, this.clientId);
        String secretHash = Base64.encodeToString(Crypto.hmacSha256(this.clientSecret.getBytes(), secretInput.getBytes()), Base64.NO_WRAP);

        // Email is the only attribute sent, as a one-element list of Name/Value pairs.
        List<Map<String, String>> userAttributes = new ArrayList<> ();
        Map<String, String> pair = new HashMap<>();
        pair.put("Name", "email");
        pair.put("Value", email);
        userAttributes.add(pair);

        Map<String, Object> bodyParameters = new HashMap<> ();
        bodyParameters.put("ClientId", this.clientId);
        bodyParameters.put("Username", username);
        bodyParameters.put("Password", password);
        bodyParameters.put("SecretHash", secretHash);
        bodyParameters.put("UserAttributes", userAttributes);

        this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.SignUp", this.host, null, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                Log.d("AWS", "onSuccess: " + response);
                callback.onSuccess();
            }

            @Override
            public void onError(SyncleoError error) {
                // Only a service error whose __type is UserNotConfirmedException is turned into
                // the UserNotConfirmed code. Every other error reaches the caller unchanged.
                if (error != null && error.domain != null && error.domain.equals("SyncleoErrorDomain")) {
                    if (error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError)) {
                        if (error.userInfo != null && error.userInfo.get("__type") != null && error.userInfo.get("__type").equals("UserNotConfirmedException")) {
                            callback.onError(new SyncleoError("SyncleoErrorDomain",SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotConfirmed, null));
                            return;
                        }
                    }
                }

                callback.onError(error);
            }
        });
    }

    /**
     *  In case of success sign up user receive confirmation code to his e-mail
     *  This code is used for checking email and confirm sing up or recover password
     *
     * @param username Username created at signup
     * @param confirmationCode ConfirmCode received from e-mail
     * @param callback callback that called after success confirmation or on error
     */
    public void confirmSignUpWithUsername(@NonNull String username, @NonNull String confirmationCode, @NonNull final ErrorCallback callback) {
        // The secret hash must be built from the same username that was used at sign-up.
        String secretInput = String.format("%s%s", username, this.clientId);
        String secretHash = Base64.encodeToString(Crypto.hmacSha256(this.clientSecret.getBytes(), secretInput.getBytes()), Base64.NO_WRAP);

        Map<String, Object> bodyParameters = new HashMap<> ();
        bodyParameters.put("ClientId", this.clientId);
        bodyParameters.put("Username", username);
        bodyParameters.put("SecretHash", secretHash);
        bodyParameters.put("ConfirmationCode", confirmationCode);

        this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.ConfirmSignUp", this.host, null, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(SyncleoError error) {
                // Same error mapping as in signUpWithUsername.
                if (error != null && error.domain != null && error.domain.equals("SyncleoErrorDomain")) {
                    if (error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError)) {
                        if (error.userInfo != null && error.userInfo.get("__type") != null && error.userInfo.get("__type").equals("UserNotConfirmedException")) {
                            callback.onError(new SyncleoError("SyncleoErrorDomain",SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotConfirmed, null));
                            return;
                        }
                    }
                }

                callback.onError(error);
            }
        });


    }

    /**
     * Method for sending restoring code via sms or email
     *
     * @param username Username
     * @param callback Callback that called in case of onSuccess referring that user receive
     *                 confirmation code via sms or email
     */
    public void sendRestoreCodeWithUsername(@NonNull String username, @NonNull final ErrorCallback callback) {
        // Starts the ForgotPassword flow. The code it triggers is later passed to
        // restorePasswordWithUsername.
        String secretInput = String.format("%s%s", username, this.clientId);
        String secretHash = Base64.encodeToString(Crypto.hmacSha256(this.clientSecret.getBytes(), secretInput.getBytes()), Base64.NO_WRAP);

        Map<String, Object> bodyParameters = new HashMap<> ();
        bodyParameters.put("ClientId", this.clientId);
        bodyParameters.put("Username", username);
        bodyParameters.put("SecretHash", secretHash);

        this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.ForgotPassword", this.host, null, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(SyncleoError error) {
                // Same error mapping as in signUpWithUsername.
                if (error != null && error.domain != null && error.domain.equals("SyncleoErrorDomain")) {
                    if (error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError)) {
                        if (error.userInfo != null && error.userInfo.get("__type") != null && error.userInfo.get("__type").equals("UserNotConfirmedException")) {
                            callback.onError(new SyncleoError("SyncleoErrorDomain",SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotConfirmed, null));
                            return;
                        }
                    }
                }

                callback.onError(error);
            }
        });
    }

    /**
     * After receiving recover code password may be changed with this method
     *
     * @param username Username
     * @param confirmationCode recover code
     * @param newPassword New password
     * @param callback Callback that's executes on success restoring or error
     */
    public void restorePasswordWithUsername(@NonNull String username, @NonNull String confirmationCode, @NonNull String newPassword, @NonNull final ErrorCallback callback) {
        // Completes the reset started by sendRestoreCodeWithUsername, using the code delivered by
        // that call.
        String secretInput = String.format("%s%s", username, this.clientId);
        String secretHash = Base64.encodeToString(Crypto.hmacSha256(this.clientSecret.getBytes(), secretInput.getBytes()), Base64.NO_WRAP);

        Map<String, Object> bodyParameters = new HashMap<> ();
        bodyParameters.put("ClientId", this.clientId);
        bodyParameters.put("Username", username);
        bodyParameters.put("SecretHash", secretHash);
        bodyParameters.put("ConfirmationCode", confirmationCode);
        bodyParameters.put("Password", newPassword);

        this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.ConfirmForgotPassword", this.host, null, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(SyncleoError error) {
                // Same error mapping as in signUpWithUsername.
                if (error != null && error.domain != null && error.domain.equals("SyncleoErrorDomain")) {
                    if (error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError)) {
                        if (error.userInfo != null && error.userInfo.get("__type") != null && error.userInfo.get("__type").equals("UserNotConfirmedException")) {
                            callback.onError(new SyncleoError("SyncleoErrorDomain",SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotConfirmed, null));
                            return;
                        }
                    }
                }

                callback.onError(error);
            }
        });
    }

    /**
     * Additional helper that helps to handle received authentication result from server
     * Username, idToken, accessToken and refreshToken are persisted in dataPersistor
     *
     * @param authenticationResult Container that has necessary data to provide authentication
     * @param callback Callback that executed on success or on error
     */
    public void handleAuthenticationResult(Map<String, Object> authenticationResult, @NonNull ErrorCallback callback) {
        // RefreshToken may be absent, as in a refresh reply; in that case the stored one is kept.
        // IdToken and AccessToken are expected in every result.
        String accessToken = (String)authenticationResult.get("AccessToken");
        String idToken = (String)authenticationResult.get("IdToken");
        String refreshToken = (String)authenticationResult.get("RefreshToken");

        SyncleoJWT token = new SyncleoJWT(idToken);
        Map<String, Object> payload = token.getPayload();
        // The username comes from the id token's cognito:username claim rather than from the
        // caller, so every key below uses the server's form of the name.
        String username = (String)payload.get("cognito:username");

        // The username is written first, because every later getter builds its token keys from it.
        this.dataPersistor.setPersistedData(String.format("%s.%s", this.clientId, "username"), username != null ? username.getBytes() : null);
        this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "idToken"), idToken.getBytes());
        this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "accessToken"), accessToken.getBytes());
        if (refreshToken != null) {
            this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "refreshToken"), refreshToken.getBytes());
        }

        // Completes synchronously; renewTokensWithCallback and the sign-in chain forward this
        // result to their own callers.
        callback.onSuccess();
    }

    /**
     * Called on authentication steps that processes through challenges
     *
     * @param challengeName name of challenge
     * @param challengeParameters data related to that challenge
     * @param srp SRP helper holding the values of the current sign in
     * @param callback Callback that executed on success or on error
     */
    public void handleChallenge(String challengeName, Map<String, Object> challengeParameters, SyncleoSRP srp, @NonNull final ErrorCallback callback) {
        // Only PASSWORD_VERIFIER is answered. Any other challenge name fails at once with
        // NotSupported.
        if (challengeName.equals("PASSWORD_VERIFIER")) {
            String salt = (String)challengeParameters.get("SALT");
            String secretBlock = (String)challengeParameters.get("SECRET_BLOCK");
            String B = (String)challengeParameters.get("SRP_B");
            String username = (String)challengeParameters.get("USERNAME");

            // When the service supplies USER_ID_FOR_SRP, the SRP helper switches to that name, so
            // the signature below is computed with it.
            if (challengeParameters.get("USER_ID_FOR_SRP") instanceof String) {
                srp.setUsername((String)challengeParameters.get("USER_ID_FOR_SRP"));
            }

            // This secret hash uses the USERNAME returned in the challenge, not the name typed at
            // sign-in.
            String secretInput = String.format("%s%s", username, this.clientId);
            String secretHash = Base64.encodeToString(Crypto.hmacSha256(this.clientSecret.getBytes(), secretInput.getBytes()), Base64.NO_WRAP);

            // The secret block is decoded from Base64 for signing but sent back in its original
            // encoded form.
            String signature = srp.signature(salt, B, Base64.decode(secretBlock, Base64.NO_WRAP));

            Map<String, String> challengeResponses = new HashMap<>();
            challengeResponses.put("USERNAME", username);
            challengeResponses.put("PASSWORD_CLAIM_SECRET_BLOCK", secretBlock);
            challengeResponses.put("SECRET_HASH", secretHash);
            challengeResponses.put("TIMESTAMP", srp.getTimestampString());
            challengeResponses.put("PASSWORD_CLAIM_SIGNATURE", signature);

            Map<String, Object> bodyParameters = new HashMap<>();
            bodyParameters.put("ClientId", this.clientId);
            bodyParameters.put("ChallengeName", challengeName);
            bodyParameters.put("ChallengeResponses", challengeResponses);

            this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.RespondToAuthChallenge", this.host, new AWSRequestCallback() {
                @Override
                public void onSuccess(@Nullable String response) {
                    Gson gson = new Gson();
                    Map<String, Object> result = gson.fromJson(response, Map.class);

                    String challengeName = (String)result.get("ChallengeName");
                    Map<String, Object> challengeParameters = (Map<String, Object>)result.get("ChallengeParameters");
                    Map<String, Object> authenticationResult = (Map<String, Object>)result.get("AuthenticationResult");

                    // An AuthenticationResult ends sign-in. Otherwise a further challenge is
                    // handled recursively with the same SRP helper, and a reply with neither fails
                    // as NotSupported.
                    if (authenticationResult != null) {
                        SyncleoUserPoolClient.this.handleAuthenticationResult(authenticationResult, callback);
                        return;
                    }

                    if (challengeName != null && challengeParameters != null) {
                        SyncleoUserPoolClient.this.handleChallenge(challengeName, challengeParameters, srp, callback);
                        return;
                    }

                    callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
                }

                @Override
                public void onError(SyncleoError e) {
                    callback.onError(e);
                }
            });
        } else {
            callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
        }
    }

    /**
     * Method for sign in
     *
     * @param username username created on sing up
     * @param password password created on sing up
     * @param callback Callback executed on success or on error
     */
    public void signInWithUsername(@NonNull String username, @NonNull String password, @NonNull final ErrorCallback callback) {
        // The pool name is the text after the last underscore of the pool id; for example,
        // "eu-west-1_AbC123" gives "AbC123". It seeds the SRP helper together with the username
        // and password.
        String poolName = this.userPoolId.split("_")[this.userPoolId.split("_").length-1];
        final SyncleoSRP srp = new SyncleoSRP(poolName, username, password);

        String secretInput = String.format("%s%s", username, this.clientId);
        String secretHash = Base64.encodeToString(Crypto.hmacSha256(this.clientSecret.getBytes(), secretInput.getBytes()), Base64.NO_WRAP);

        Map<String, String> authParameters = new HashMap<String, String>();
        authParameters.put("USERNAME", username);
        // Only the helper's public value SRP_A goes out; the password itself is never placed in
        // the request.
        authParameters.put("SRP_A", srp.getPublicA());
        authParameters.put("SECRET_HASH", secretHash);

        Map<String, Object> bodyParameters = new HashMap<> ();
        bodyParameters.put("AuthFlow", "USER_SRP_AUTH");
        bodyParameters.put("ClientId", this.clientId);
        bodyParameters.put("AuthParameters", authParameters);

        this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.InitiateAuth", this.host, null, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                Gson gson = new Gson();
                Map<String, Object> result = gson.fromJson(response, Map.class);

                String challengeName = (String)result.get("ChallengeName");
                Map<String, Object> challengeParameters = (Map<String, Object>)result.get("ChallengeParameters");

                // The first reply must be a challenge. A reply without both a challenge name and
                // parameters is reported as NotSupported.
                if (challengeName!= null && challengeParameters != null) {
                    SyncleoUserPoolClient.this.handleChallenge(challengeName, challengeParameters, srp, callback);
                    return;
                }

                callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeNotSupported, null));
            }

            @Override
            public void onError(SyncleoError error) {
                // Same error mapping as in signUpWithUsername.
                if (error != null && error.domain != null && error.domain.equals("SyncleoErrorDomain")) {
                    if (error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError)) {
                        if (error.userInfo != null && error.userInfo.get("__type") != null && error.userInfo.get("__type").equals("UserNotConfirmedException")) {
                            callback.onError(new SyncleoError("SyncleoErrorDomain",SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotConfirmed, null));
                            return;
                        }
                    }
                }

                callback.onError(error);
            }
        });
    }

    /**
     * Removes the persisted tokens of the current user
     */
    public void signOut() {
        // Only the three tokens are removed; the username entry stays, so getUsername still
        // returns it while isAuthorized turns false. With no stored user, nothing is removed.
        String username = this.getUsername();

        if (username != null) {
            this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "idToken"), null);
            this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "accessToken"), null);
            this.dataPersistor.setPersistedData(String.format("%s.%s.%s", this.clientId, username, "refreshToken"), null);
        }
    }

    /**
     * Method for getting user attributes
     * In case of expiration date in accessToken this method includes renewTokens method
     *
     * @param callback callback executed on success or error
     */
    public void getUserAttributesWithCallback(@NonNull final UserAttributesCallback callback) {
        SyncleoJWT accessToken = getAccessToken();

        // Only a stored access token is required here. If there is none, the caller gets
        // UserNotAuthorized without a refresh attempt.
        if (accessToken == null) {
            callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotAuthorized, null));
            return;
        }

        // Expiry and the clock are compared in whole seconds; at or past expiry, the tokens are
        // refreshed and the method runs again. Example: with exp 100 and now at 100 s the
        // difference is 0, so a refresh starts.
        long timeInSeconds = ((Double) accessToken.getPayload().get("exp")).longValue();
        Date expirationDate = new Date(timeInSeconds * 1000);
        long nowInSeconds = System.currentTimeMillis() / 1000;

        if ((((double)(expirationDate.getTime() / 1000)) - nowInSeconds) <= 0) {
            renewTokensWithCallback(new ErrorCallback() {
                @Override
                public void onSuccess() {
                    SyncleoUserPoolClient.this.getUserAttributesWithCallback(callback);
                }

                @Override
                public void onError(@Nullable SyncleoError error) {
                    callback.onError(error);
                }
            });
            return;
        }

        Map<String, String> bodyParameters = new HashMap<>();
        // GetUser is authorized by the raw access token in the body rather than by the client id
        // or secret hash.
        bodyParameters.put("AccessToken", new String(accessToken.getData()));

        this.performAWSRequest(bodyParameters, "AWSCognitoIdentityProviderService.GetUser", this.host, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                Gson gson = new Gson();
                Map<String, Object> result = gson.fromJson(response, Map.class);
                List<Map<String, String>> attributes = (List<Map<String, String>>)result.get("UserAttributes");
                Map<String, String> res = new HashMap<>();

                // Each Name/Value entry becomes one map entry; if a name repeats, the last value
                // wins.
                for (Map<String, String> attribute: attributes) {
                    res.put(attribute.get("Name"), attribute.get("Value"));
                }

                callback.onSuccess(res);
            }

            @Override
            public void onError(SyncleoError e) {
                callback.onError(e);
            }
        });
    }
}
