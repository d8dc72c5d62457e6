/*
 * Obtains temporary AWS credentials from the Cognito Identity service for one identity pool,
 * caches them, and signs OkHttp requests with them using Signature Version 4. Credentials are
 * persisted under the key "<poolId>.credentials". When they are missing or expired,
 * renewCredentialsIfNeeded either resolves a new identity with GetId and then calls
 * GetCredentialsForIdentity, or refreshes the stored identity directly. In both cases it passes
 * logins from the user pool client when that client is authorized. Concurrent fetches with the
 * same key share one request through updateToken and updateCallbacks, and the asynchronous signing
 * overloads renew credentials before building the signed copy.
 */
package com.gardaria.syncleosdk.clients;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.gardaria.syncleosdk.interfaces.AWSRequestCallback;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.interfaces.IdentityCallback;
import com.gardaria.syncleosdk.interfaces.IdentityLoginsCallback;
import com.gardaria.syncleosdk.interfaces.SignRequestCallback;
import com.gardaria.syncleosdk.interfaces.SyncleoIdentityManager;
import com.gardaria.syncleosdk.utils.Crypto;
import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

public class SyncleoIdentityPoolClient extends SyncleoNetworkClient implements SyncleoIdentityManager {

    private SyncleoDataPersistor dataPersistor;
    private String identityPoolId;
    private SyncleoUserPoolClient userPoolClient;
    private String region;
    private String host;

    /**
     * Key of the fetch in flight, "<poolId>.<identityId>" or "<poolId>.null" for GetId, paired
     * with the callbacks waiting on it; a response is applied only while its key still matches,
     * and the key is reset when the fetch completes so the next call starts a new request.
     */
    private String updateToken;
    private List<ErrorCallback> updateCallbacks;

    public SyncleoIdentityPoolClient(OkHttpClient client, SyncleoDataPersistor dataPersistor, String identityPoolId, SyncleoUserPoolClient userPoolClient) {
        super(client);
        this.dataPersistor = dataPersistor;
        this.identityPoolId = identityPoolId;
        this.userPoolClient = userPoolClient;
        // The pool id is read as "<region>:<id>", so "us-east-1:abc" gives region "us-east-1" and
        // host "cognito-identity.us-east-1.amazonaws.com"; the region also serves as the signing
        // scope fallback for hosts that do not name one.
        region = identityPoolId.split(":")[0];
        host = String.format("cognito-identity.%s.amazonaws.com", region);
        updateCallbacks = new ArrayList<>();
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public SyncleoCredentials getCredentials() {
        String key = String.format("%s.%s", identityPoolId, "credentials");
        // Returns null when nothing is stored under the key, which the renew logic treats as
        // having no identity yet.
        Map obj = (Map) dataPersistor.getPersistedObject(key, Map.class);
        if (obj == null) {
            return null;
        } else {
            return new SyncleoCredentials(obj);
        }
    }

    public void saveCredentials(SyncleoCredentials credentials) {
        String key = String.format("%s.%s", identityPoolId, "credentials");
        if (credentials == null) {
            // Persisting null removes the entry, so later reads return null and the next renew
            // starts again from GetId.
            dataPersistor.setPersistedObject(key, null);
        } else {
            dataPersistor.setPersistedObject(key, credentials.getDictionary());
        }
    }

    public void clearCredentials() {
        saveCredentials(null);
    }

    /**
     * Null while no credentials are stored (before the first fetch or after clearCredentials).
     */
    public String getIdentity() {
        SyncleoCredentials credentials = getCredentials();
        return credentials == null ? null : credentials.getIdentityId();
    }

    /**
     * Accepts only four-part hosts ending in amazonaws.com: "execute-api.eu-west-1.amazonaws.com"
     * gives "eu-west-1", while a five-part host such as "abc.execute-api.eu-west-1.amazonaws.com"
     * gives null.
     */
    private String regionFromHost(@NonNull String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        if (parts[2].equals("amazonaws") && parts[3].equals("com")) {
            return parts[1];
        } else {
            return null;
        }
    }

    /**
     * Same four-part rule as regionFromHost, returning the first label, so
     * "execute-api.eu-west-1.amazonaws.com" gives "execute-api".
     */
    private String serviceFromHost(@NonNull String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        if (parts[2].equals("amazonaws") && parts[3].equals("com")) {
            return parts[0];
        } else {
            return null;
        }
    }

    public void fetchCredentialsForIdentity(final String identityId, @Nullable final Map logins, @NonNull ErrorCallback callback) {

        // A second call with the same pool and identity joins the pending request instead of
        // sending another; its callback runs when that request finishes.
        final String token = String.format("%s.%s", identityPoolId, identityId);
        if (token.equals(updateToken)) {
            updateCallbacks.add(callback);
            return;
        } else {
            // A call for a different key takes over; callbacks still waiting on the old request
            // are failed with a not-authorized error, and the old response is ignored when it
            // arrives.
            for (ErrorCallback cb : updateCallbacks) {
                if (cb != null) {
                    cb.onError(new SyncleoError(
                            "SyncleoErrorDomain",
                            SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotAuthorized, null));
                }
            }
            updateCallbacks.clear();
            updateCallbacks.add(callback);
            updateToken = token;
        }

        Map params = new HashMap();
        params.put("IdentityId", identityId);
        params.put("Logins", logins);

        performAWSRequest(params, "com.amazonaws.cognito.identity.model.AWSCognitoIdentityService.GetCredentialsForIdentity", host, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String result) {
                // A response for a request that has since been superseded is dropped, because its
                // waiters were already failed.
                if (!token.equals(updateToken)) {
                    return;
                }
                // The waiters are copied and the state reset before any callback runs, so a
                // callback that starts a new fetch changes the live list and not the one being
                // iterated.
                List<ErrorCallback> cbs = new ArrayList<>(updateCallbacks);
                updateCallbacks.clear();
                updateToken = "";

                Gson gson = new Gson();
                Map response = gson.fromJson(result, Map.class);
                Map credentials = (Map) response.get("Credentials");

                Map dictionary = new HashMap();
                dictionary.put("identityId", (String) response.get("IdentityId"));
                dictionary.put("accessKeyId",  (String) credentials.get("AccessKeyId"));
                dictionary.put("secretKey", (String) credentials.get("SecretKey"));
                dictionary.put("sessionToken", (String) credentials.get("SessionToken"));
                // Gson reads JSON numbers in a raw Map as Double, and the expiration (seconds
                // since the epoch) is stored as its decimal string: 12.0 is saved as "12.0", which
                // getExpiration reads back as 12000 ms.
                dictionary.put("expiration", String.valueOf(((Double) credentials.get("Expiration")).doubleValue()));

                saveCredentials(new SyncleoCredentials(dictionary));

                for (ErrorCallback cb : cbs) {
                        if (cb != null) {
                            cb.onSuccess();
                        }
                }
            }

            @Override
            public void onError(SyncleoError error) {
                if (!token.equals(updateToken)) {
                    return;
                }
                List<ErrorCallback> cbs = new ArrayList<>(updateCallbacks);
                updateCallbacks.clear();
                updateToken = "";

                // Only an AWS error whose __type is NotAuthorizedException clears the stored
                // credentials, so the next renew resolves a fresh identity with GetId instead of
                // retrying the rejected one.
                if (error != null &&
                        error.domain != null && error.domain.equals("SyncleoErrorDomain") &&
                        error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError) &&
                        error.userInfo != null &&
                        error.userInfo.get("__type") != null &&
                        error.userInfo.get("__type").equals("NotAuthorizedException")) {
                    clearCredentials();
                }
                for (ErrorCallback cb : cbs) {
                    if (cb != null) {
                        cb.onError(error);
                    }
                }
            }
        });

    }
    public void fetchCredentialsWithLogins(@Nullable final Map logins, @NonNull final ErrorCallback callback) {

        // String.format renders the null identity as "null", so every GetId call shares the key
        // "<poolId>.null".
        final String token = String.format("%s.%s", identityPoolId, null);

        if (token.equals(updateToken)) {
            updateCallbacks.add(callback);
            return;
        } else {
            for (ErrorCallback cb : updateCallbacks) {
                if (cb != null) {
                    cb.onError(new SyncleoError(
                            "SyncleoErrorDomain",
                            SyncleoError.SyncleoErrorCode.SyncleoErrorCodeUserNotAuthorized, null));
                }
            }
            updateCallbacks.clear();
            updateCallbacks.add(callback);
            updateToken = token;
        }

        Map params = new HashMap();
        params.put("IdentityPoolId", identityPoolId);
        params.put("Logins", logins);

        performAWSRequest(params, "com.amazonaws.cognito.identity.model.AWSCognitoIdentityService.GetId", host, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String result) {
                if (!token.equals(updateToken)) {
                    return;
                }
                final List<ErrorCallback> cbs = new ArrayList<>(updateCallbacks);
                updateCallbacks.clear();
                updateToken = "";

                Gson gson = new Gson();
                Map response = gson.fromJson(result, Map.class);

                String identityId = (String)response.get("IdentityId");

                // Placeholder credentials with expiration "0" record the new identity id right
                // away; they count as expired, so if the following request fails, the next renew
                // refreshes this identity unless that failure cleared the credentials.
                Map dictionary = new HashMap();
                dictionary.put("identityId", identityId);
                dictionary.put("accessKeyId",  "");
                dictionary.put("secretKey", "");
                dictionary.put("sessionToken", "");
                dictionary.put("expiration", "0");

                saveCredentials(new SyncleoCredentials(dictionary));

                // updateToken was reset just above, so this call starts its own request under the
                // identity's key, and the waiters of GetId learn the outcome through this wrapper.
                fetchCredentialsForIdentity(identityId, logins, new ErrorCallback() {
                    @Override
                    public void onSuccess() {
                        for (ErrorCallback cb : cbs) {
                            if (cb != null) {
                                cb.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable SyncleoError error) {
                        for (ErrorCallback cb : cbs) {
                            if (cb != null) {
                                cb.onError(error);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(SyncleoError error) {
                // Unlike the credential fetch, a failed GetId leaves the stored credentials
                // unchanged.
                if (!token.equals(updateToken)) {
                    return;
                }
                List<ErrorCallback> cbs = new ArrayList<>(updateCallbacks);
                updateCallbacks.clear();
                updateToken = "";
                for (ErrorCallback cb : cbs) {
                    if (cb != null) {
                        cb.onError(error);
                    }
                }
            }
        });

    }

    public void renewCredentialsIfNeeded(@NonNull final ErrorCallback callback) {

        final SyncleoCredentials creds = getCredentials();

        if (creds != null) {
            // Credentials that have not yet expired are reused without a network call; a missing
            // expiration reads as 0 and always falls through to a refresh.
            if ((creds.getExpiration().getTime() - System.currentTimeMillis()) > 0) {
                callback.onSuccess();
                return;
            }

            // Without an authorized user pool client, the stored identity is refreshed with null
            // logins.
            if (userPoolClient == null || !userPoolClient.isAuthorized()) {
                fetchCredentialsForIdentity(creds.getIdentityId(), null, callback);
            } else {
                userPoolClient.getIdentityLoginsWithCallback(new IdentityLoginsCallback() {
                    @Override
                    public void onSuccess(Map result) {
                        fetchCredentialsForIdentity(creds.getIdentityId(), result, callback);
                    }

                    @Override
                    public void onError(@Nullable SyncleoError error) {
                        callback.onError(error);
                    }
                });
            }

        } else {

            // With no stored credentials, GetId must run first to obtain an identity id before any
            // credentials can be fetched.
            if (userPoolClient == null || !userPoolClient.isAuthorized()) {
                fetchCredentialsWithLogins(null, callback);
            } else {
                userPoolClient.getIdentityLoginsWithCallback(new IdentityLoginsCallback() {
                    @Override
                    public void onSuccess(Map result) {
                        fetchCredentialsWithLogins(result, callback);
                    }

                    @Override
                    public void onError(@Nullable SyncleoError error) {
                        callback.onError(error);
                    }
                });
            }

        }
    }

    @Override
    public void getIdentityWithCallback(@NonNull final IdentityCallback callback) {
        renewCredentialsIfNeeded(new ErrorCallback() {
            @Override
            public void onSuccess() {
                // The identity is read from the credentials that the renewal has just stored.
                callback.onSuccess(getCredentials().getIdentityId());
            }

            @Override
            public void onError(@Nullable SyncleoError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Returns a new request carrying the original URL, method and body, with headers rebuilt to
     * include the SigV4 fields and Authorization; credentials must be non-null.
     */
    public Request signRequest(@NonNull Request request, boolean includeSecret, SyncleoCredentials credentials) {

        String path = request.url().encodedPath();

        Request.Builder builder = new Request.Builder();
        builder.url(request.url());

        // Request.header returns the last value of a repeated name, so each header name keeps only
        // one value in the signed copy.
        Map headers = new HashMap();
        for(String item : request.headers().names()) {
            headers.put(item, request.header(item));
        }

        String payloadHash = "";

        // An existing X-Amz-Date is kept; the scope date is taken later as the text before its
        // "T".
        String AMZDate = request.header("X-Amz-Date");
        if (AMZDate == null) {
            AMZDate = getAwsDateString();
            headers.put("X-Amz-Date", AMZDate);
        }

        if (request.header("Host") == null) {
            headers.put("Host", request.url().host());
        }

        if (credentials.getSessionToken() != null) {
            headers.put("X-Amz-Security-Token", credentials.getSessionToken());
        }

        // The secret key header is added before signing, so it is included in the signed headers
        // like every other entry.
        if (includeSecret) {
            headers.put("X-Amz-Access-Secret", credentials.getSecretKey());
        }

        try {

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            Buffer requestHashBuffer = new Buffer();

            RequestBody body = request.body();
            if (body != null) {

                // POST, PUT, PATCH and DELETE reattach the body with their method; any other
                // method that has a body leaves the builder's method as it is.
                switch (request.method().toUpperCase()) {
                    case "POST":
                        builder.post(body);
                        break;
                    case "PUT":
                        builder.put(body);
                        break;
                    case "PATCH":
                        builder.patch(body);
                        break;
                    case "DELETE":
                        builder.delete(body);
                        break;
                    default:
                        break;
                }
            } else {
                // A request without a body (GET, HEAD, DELETE ...) keeps its method too.
                builder.method(request.method(), null);
            }

            // The payload hash is the lowercase hex SHA-256 of the body bytes, or of an empty
            // array when there is no body.
            if (body != null) {
                body.writeTo(requestHashBuffer);
                payloadHash = Crypto.bytesToHex(md.digest(requestHashBuffer.buffer().readByteArray()));
            } else {
                payloadHash = Crypto.bytesToHex(md.digest(new byte[0]));
            }

        } catch (NoSuchAlgorithmException noalg) {
            noalg.printStackTrace();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

        // Added before the canonical headers are built, so the payload hash is itself a signed
        // header.
        headers.put("X-Amz-Content-SHA256", payloadHash);

        //Task-1 Create a Canonical Request
        StringBuilder canonicalRequest = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();

        canonicalRequest.append(request.method().toUpperCase());
        canonicalRequest.append("\n");
        // Colons in the encoded path become "%3A", so "/a:b" is written as "/a%3Ab"; other
        // characters pass through as OkHttp encoded them.
        canonicalRequest.append((path != null) ? path.replace(":", "%3A") : "/");
        canonicalRequest.append("\n");

        boolean isFirst = true;
        // SigV4 lists the query parameters sorted by name.
        Iterator<String> it = new TreeSet<String>(request.url().queryParameterNames()).iterator();

        while(it.hasNext()) {
            String key = it.next();

            if(!isFirst) {
                canonicalRequest.append("&");
            }

            String val;

            try {
                // SigV4 URI-encodes values by RFC 3986: a space is %20 (not '+'), '*' is %2A and '~'
                // stays as it is.
                val = URLEncoder.encode(request.url().queryParameter(key), "UTF-8")
                        .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
            }
            catch(UnsupportedEncodingException ex) {
                ex.printStackTrace();
                val = request.url().queryParameter(key);
            }

            // With the query "?b=x y&a=1", the sorted names and encoded values give "a=1&b=x%20y".
            canonicalRequest.append(key).append("=").append(val);

            isFirst = false;
        }

        canonicalRequest.append("\n");

        // SigV4 orders the headers by their lowercase names; a case-insensitive TreeMap gives that
        // order. Both the canonical header block and SignedHeaders use it, so they stay consistent
        // with each other.
        SortedMap<String, String> canonicalHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        // Because the map ignores case, two header names that differ only in case merge into one
        // entry, and the later one wins.
        for(Object key : headers.keySet()) {
            canonicalHeaders.put((String)key, (String)headers.get(key));
        }

        // Each header becomes one "name:value" line with the name in lowercase and the value
        // unchanged.
        for(String key : canonicalHeaders.keySet()) {
            canonicalRequest
                    .append(key.toLowerCase())
                    .append(":")
                    .append(canonicalHeaders.get(key))
                    .append("\n");
        }

        // The header block ends with an extra empty line before the signed header list.
        canonicalRequest.append("\n");

        isFirst = true;

        // Joins the same sorted lowercase names with ";", for example
        // "host;x-amz-content-sha256;x-amz-date".
        for(String key : canonicalHeaders.keySet()) {
            if(!isFirst)
                signedHeaders.append(";");

            signedHeaders.append(key.toLowerCase());
            isFirst = false;
        }

        canonicalRequest.append(signedHeaders).append("\n");
        canonicalRequest.append(payloadHash);

        //Task-2 Create a String to Sign for Signature Version 4
        StringBuilder stringToSign = new StringBuilder();
        String simpleDate = AMZDate.split("T")[0];

        // When the host does not name its region or service, the scope falls back to the pool's
        // region and "execute-api".
        String hostRegion = regionFromHost(request.url().host());
        String hostService = serviceFromHost(request.url().host());
        String scopeRegion = hostRegion == null ? region : hostRegion;
        String scopeService = hostService == null ? "execute-api" : hostService;

        // The scope has the form "<yyyyMMdd>/<region>/<service>/aws4_request" and is repeated in
        // the Credential part of the Authorization header.
        String credentialScope = String.format("%s/%s/%s/aws4_request", simpleDate, scopeRegion, scopeService);
        stringToSign.append("AWS4-HMAC-SHA256\n").append(AMZDate).append("\n").append(credentialScope).append("\n");

        byte[] canonicalRequestData = canonicalRequest.toString().getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hashCanonicalRequest = md.digest(canonicalRequestData);
            stringToSign.append(Crypto.bytesToHex(hashCanonicalRequest));
        } catch (NoSuchAlgorithmException noalg) {
            noalg.printStackTrace();
        }

        //Task-3 Calculate a Signature
        byte[] dateKey = Crypto.hmacSha256(("AWS4" + credentials.getSecretKey()).getBytes(), simpleDate.getBytes());
        byte[] regionKey = Crypto.hmacSha256(dateKey, scopeRegion.getBytes());
        byte[] serviceKey = Crypto.hmacSha256(regionKey, scopeService.getBytes());
        byte[] signingKey = Crypto.hmacSha256(serviceKey, "aws4_request".getBytes());
        byte[] signatureData = Crypto.hmacSha256(signingKey, stringToSign.toString().getBytes());

        //Task-4 Add the Signing Information to the Request
        StringBuilder authorizationValue = new StringBuilder();
        authorizationValue.append("AWS4-HMAC-SHA256").append(" ");

        authorizationValue
                .append(String.format("Credential=%s/%s/%s/%s/aws4_request", credentials.getAccessKeyId(), simpleDate, scopeRegion, scopeService)).append(", ").
                append(String.format("SignedHeaders=%s, ", signedHeaders)).
                append("Signature=").append(Crypto.bytesToHex(signatureData));

        // Authorization is added after the signature is computed, so it is not one of the signed
        // headers.
        headers.put("Authorization", authorizationValue.toString());

        // The rebuilt map replaces all headers on the builder, so the signed copy carries exactly
        // these entries.
        builder.headers(Headers.of(headers));

        return builder.build();
    }

    /**
     * Renews credentials first and signs with whatever is stored once renewal succeeds; a renewal
     * error is passed to the callback and no request is produced.
     */
    public void signRequest(final Request request, final boolean includeSecret,  @NonNull final SignRequestCallback callback) {

        renewCredentialsIfNeeded(new ErrorCallback() {
            @Override
            public void onSuccess() {
                Request result = signRequest(request, includeSecret, getCredentials());
                callback.onSuccess(result);
            }

            @Override
            public void onError(@Nullable SyncleoError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void signRequest(@NonNull Request request, @NonNull final SignRequestCallback callback) {
        // Interface entry point, which never adds the secret key header.
        signRequest(request, false, callback);
    }

    /**
     * Wraps the string map that is persisted for the pool, with keys identityId, accessKeyId,
     * secretKey, sessionToken and expiration.
     */
    class SyncleoCredentials {

        private Map<String, String> dictionary;

        public SyncleoCredentials(Map<String, String> value) {
            dictionary = value;
        }

        public Map<String, String> getDictionary() {
            return dictionary;
        }

        public String getIdentityId() {
            return dictionary.get("identityId");
        }

        public String getAccessKeyId() {
            return dictionary.get("accessKeyId");
        }

        public String getSecretKey() {
            return dictionary.get("secretKey");
        }

        public String getSessionToken() {
            return dictionary.get("sessionToken");
        }

        public Date getExpiration() {
            String value = dictionary.get("expiration");
            // Expiration is stored as seconds, possibly fractional; "12.5" becomes 12 after
            // truncation and then 12000 ms, and a missing value gives time zero, which always
            // counts as expired.
            Double d = Double.valueOf(value == null ? "0" : value);
            return new Date(d.longValue() * 1000);
        }
    }
}
