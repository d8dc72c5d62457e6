/*
 * Stand-in for the cloud account service that the SDK (com.gardaria.syncleosdk) calls, for tests and local
 * runs; written from the SDK's side of the calls, not vendor code. One small HTTP server on 127.0.0.1 (a free
 * port). The SDK sends every call to it (SyncleoSDK.baseUrl, Config.cloudUrl) and keeps the real host in the
 * Host header, which tells the services apart:
 *
 * - cognito-idp.*, the user pool (X-Amz-Target AWSCognitoIdentityProviderService.*): SignUp, ConfirmSignUp,
 *   ForgotPassword and ConfirmForgotPassword (their six-digit codes are "mailed": mail(username)), InitiateAuth
 *   (USER_SRP_AUTH: the server side of SRP-6a in the SDK's own maths, 3072-bit group, g = 2, SHA-256, big
 *   integers hashed as BigInteger.toByteArray(), claim key from HKDF "Caldera Derived Key"; REFRESH_TOKEN_AUTH),
 *   RespondToAuthChallenge (PASSWORD_VERIFIER: a wrong password gives NotAuthorizedException) and GetUser.
 *   Usernames are matched ignoring case; USER_ID_FOR_SRP is the stored one. Every SecretHash is checked
 *   against the app client's secret. Tokens are HS256 JWTs with sub, email, cognito:username and exp
 *   (tokenSeconds from now).
 * - cognito-identity.*: GetId and GetCredentialsForIdentity. A signed-in user (a valid IdToken in Logins) has
 *   one identity; each GetId without Logins makes a new unauthenticated one. Credentials expire after
 *   credentialSeconds.
 * - cognito-sync.* and feedback.api.syncleo-iot.com: SigV4-signed calls, checked with the secret of the
 *   credentials they name (date, scope, canonical query, signed headers, body hash). RegisterDevice,
 *   SubscribeToDataset, ListRecords (always with a new SyncSessionToken) and the REST UpdateRecords on each
 *   identity's datasets (a patch must carry the record's current SyncCount; a remove keeps the record with a
 *   null Value); PUT /<app> keeps a feedback, POST /<app>/findme/NNNNNN accepts a code from issueFindMeCode()
 *   once.
 * - GET /generate_204 answers 204: the connectivity check the app waits for (Config.internetCheckUrl).
 *
 * Errors are AWS JSON errors {"__type","message"}; the feedback API answers {"message"} only. While
 * feedbackHeld is set, the feedback API's answers (taken in already) wait for it to open: a slow network.
 */
package com.gardaria.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudService implements AutoCloseable {
    private static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
            "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
            "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
            "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
            "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
            "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
            "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
            "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
            "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
            "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));
    private static final String FEEDBACK_HOST = "feedback.api.syncleo-iot.com";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, SignedHeaders=([^,]+), Signature=([0-9a-f]{64})");
    private static final Pattern DATASET = Pattern.compile("/identitypools/([^/]+)/identities/([^/]+)/datasets/([^/]+)");
    private static final Pattern FIND_ME = Pattern.compile("/[^/]+/findme/(\\d{6})");

    /** "http://127.0.0.1:<port>", for Config.setCloudUrl. */
    public final String url;
    public volatile long tokenSeconds = 3600;
    public volatile long credentialSeconds = 3600;
    /** Each call as its operation name (or "METHOD path"), in the order they came. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Feedback bodies, each with the "identityId" that signed it. */
    public final List<Map<String, Object>> feedback = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** Find-me bodies by the code they were sent with. */
    public final Map<Integer, Map<String, Object>> foundPhones = Collections.synchronizedMap(new HashMap<Integer, Map<String, Object>>());
    /** While set, the feedback API's answers wait until it opens. */
    public volatile CountDownLatch feedbackHeld;

    private final String region;
    private final String userPoolId;
    private final String poolName;
    private final String clientId;
    private final String clientSecret;
    private final String identityPoolId;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<String, Srp> srpSessions = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> identities = new LinkedHashMap<>();
    private final Map<String, Credentials> credentials = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> datasets = new HashMap<>();
    private final Map<String, String> syncSessions = new HashMap<>();
    private final Map<String, String> pushDevices = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final List<String> subscriptions = new ArrayList<>();
    private final List<Integer> findMeCodes = new ArrayList<>();
    private volatile long lastCall;

    private static class User {
        String username, sub, email, code, resetCode;
        BigInteger salt, verifier;
        boolean confirmed;
    }

    private static class Srp {
        User user;
        BigInteger a, b, bPublic;
    }

    private static class Credentials {
        String identityId, secret, session;
        long expiration;
    }

    private static class Fault extends RuntimeException {
        final int status;
        final String type;

        Fault(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    /** The ids and secret the app is configured with (Config): "<region>_<name>", the client, "<region>:<uuid>". */
    public CloudService(String userPoolId, String clientId, String clientSecret, String identityPoolId) throws IOException {
        this.userPoolId = userPoolId;
        this.region = userPoolId.split("_")[0];
        this.poolName = userPoolId.split("_")[1];
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.identityPoolId = identityPoolId;
        random.nextBytes(jwtKey);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------ what a test reads and sets

    /** A confirmed account, as if it had signed up and confirmed earlier. */
    public synchronized void addUser(String username, String email, String password) {
        newUser(username, email, password).confirmed = true;
    }

    /** The last code mailed to the user, or null. */
    public synchronized String mail(String username) {
        return mailbox.get(username.toLowerCase(Locale.US));
    }

    /** The identity of a user who has signed in to the identity pool, or null. */
    public synchronized String identityOf(String username) {
        User u = users.get(username.toLowerCase(Locale.US));
        for (Map.Entry<String, String> e : identities.entrySet()) {
            if (u != null && e.getValue().equals(u.sub)) return e.getKey();
        }
        return null;
    }

    /** An identity's dataset, key to value (null for a removed record). */
    public synchronized Map<String, String> dataset(String identityId, String name) {
        Map<String, String> out = new TreeMap<>();
        for (Map<String, Object> r : records(identityId, name).values()) out.put((String) r.get("Key"), (String) r.get("Value"));
        return out;
    }

    /** A record's SyncCount, 0 when there is none. */
    public synchronized long syncCount(String identityId, String name, String key) {
        Map<String, Object> r = records(identityId, name).get(key);
        return r == null ? 0 : (Long) r.get("SyncCount");
    }

    /** Writes a record as another phone would (value null removes it). */
    public synchronized void putRecord(String identityId, String name, String key, String value, long deviceLastModifiedSeconds) {
        Map<String, Object> r = records(identityId, name).get(key);
        write(identityId, name, key, value, r == null ? 0 : (Long) r.get("SyncCount"), deviceLastModifiedSeconds, "other-phone");
    }

    /** True once a phone with this push token has subscribed to the dataset. */
    public synchronized boolean subscribed(String pushToken, String name) {
        for (Map.Entry<String, String> e : pushTokens.entrySet()) {
            if (e.getValue().equals(pushToken) && subscriptions.contains(e.getKey() + " " + name)) return true;
        }
        return false;
    }

    /** Milliseconds since the last call came in. */
    public long quietFor() {
        return System.currentTimeMillis() - lastCall;
    }

    /** A code support staff hand out; a phone sends it once with find-me. */
    public synchronized int issueFindMeCode() {
        int code = 100000 + random.nextInt(900000);
        findMeCodes.add(code);
        return code;
    }

    /** Drops every refresh token of the user, as a sign-out from all devices does. */
    public synchronized void signOutEverywhere(String username) {
        refreshTokens.values().removeIf(u -> u.equalsIgnoreCase(username));
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/generate_204")) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        lastCall = System.currentTimeMillis();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        String op = target == null ? ex.getRequestMethod() + " " + ex.getRequestURI().getPath() : target.substring(target.lastIndexOf('.') + 1);
        calls.add(op);
        boolean api = host.equals(FEEDBACK_HOST);
        int status = 200;
        Object reply;
        try {
            synchronized (this) {
                if (host.startsWith("cognito-idp.")) {
                    reply = userPool(op, json(body));
                } else if (host.startsWith("cognito-identity.")) {
                    reply = identity(op, json(body));
                } else if (host.startsWith("cognito-sync.")) {
                    String caller = verifySignature(ex, body, "cognito-sync", false);
                    reply = target != null ? sync(op, json(body), caller) : updateRecords(ex, json(body), caller);
                } else if (api) {
                    reply = feedback(ex, json(body), verifySignature(ex, body, "execute-api", true));
                } else {
                    throw new Fault(404, "UnknownOperationException", "Unknown host " + host);
                }
            }
        } catch (Fault f) {
            status = f.status;
            reply = api ? map("message", f.getMessage()) : map("__type", f.type, "message", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = map("__type", "SerializationException", "message", String.valueOf(e));
        }
        CountDownLatch held = feedbackHeld;
        if (api && held != null) {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ------------------------------------------------------------------ user pool

    private Object userPool(String op, Map<String, Object> in) {
        switch (op) {
            case "SignUp": {
                String username = str(in, "Username");
                checkSecretHash(username, str(in, "SecretHash"));
                if (users.containsKey(username.toLowerCase(Locale.US))) {
                    throw new Fault(400, "UsernameExistsException", "User already exists");
                }
                String email = null;
                for (Object a : (List<?>) in.get("UserAttributes")) {
                    if ("email".equals(((Map<?, ?>) a).get("Name"))) email = (String) ((Map<?, ?>) a).get("Value");
                }
                User u = newUser(username, email, str(in, "Password"));
                u.code = mailCode(u);
                return map("UserConfirmed", false, "UserSub", u.sub, "CodeDeliveryDetails", delivery(u));
            }
            case "ConfirmSignUp": {
                User u = user(str(in, "Username"));
                checkSecretHash(str(in, "Username"), str(in, "SecretHash"));
                if (!str(in, "ConfirmationCode").equals(u.code)) throw codeMismatch();
                u.confirmed = true;
                u.code = null;
                return map();
            }
            case "ForgotPassword": {
                User u = user(str(in, "Username"));
                checkSecretHash(str(in, "Username"), str(in, "SecretHash"));
                u.resetCode = mailCode(u);
                return map("CodeDeliveryDetails", delivery(u));
            }
            case "ConfirmForgotPassword": {
                User u = user(str(in, "Username"));
                checkSecretHash(str(in, "Username"), str(in, "SecretHash"));
                if (!str(in, "ConfirmationCode").equals(u.resetCode)) throw codeMismatch();
                setPassword(u, str(in, "Password"));
                u.resetCode = null;
                return map();
            }
            case "InitiateAuth": {
                Map<?, ?> p = (Map<?, ?>) in.get("AuthParameters");
                if ("USER_SRP_AUTH".equals(in.get("AuthFlow"))) {
                    String username = (String) p.get("USERNAME");
                    User u = user(username);
                    checkSecretHash(username, (String) p.get("SECRET_HASH"));
                    if (!u.confirmed) throw new Fault(400, "UserNotConfirmedException", "User is not confirmed.");
                    Srp s = new Srp();
                    s.user = u;
                    s.a = new BigInteger((String) p.get("SRP_A"), 16);
                    if (s.a.mod(N).signum() == 0) throw new Fault(400, "InvalidParameterException", "Invalid SRP_A");
                    s.b = new BigInteger(1024, random).mod(N);
                    s.bPublic = K.multiply(u.verifier).add(G.modPow(s.b, N)).mod(N);
                    byte[] block = new byte[64];
                    random.nextBytes(block);
                    String secretBlock = Base64.getEncoder().encodeToString(block);
                    srpSessions.put(secretBlock, s);
                    return map("ChallengeName", "PASSWORD_VERIFIER", "ChallengeParameters", map(
                            "SALT", u.salt.toString(16), "SECRET_BLOCK", secretBlock, "SRP_B", s.bPublic.toString(16),
                            "USERNAME", u.username, "USER_ID_FOR_SRP", u.username));
                }
                if ("REFRESH_TOKEN_AUTH".equals(in.get("AuthFlow"))) {
                    String username = refreshTokens.get((String) p.get("REFRESH_TOKEN"));
                    if (username == null) throw notAuthorized("Invalid Refresh Token");
                    checkSecretHash(username, (String) p.get("SECRET_HASH"));
                    return map("AuthenticationResult", tokens(user(username), false));
                }
                throw new Fault(400, "InvalidParameterException", "Unsupported AuthFlow " + in.get("AuthFlow"));
            }
            case "RespondToAuthChallenge": {
                Map<?, ?> r = (Map<?, ?>) in.get("ChallengeResponses");
                Srp s = srpSessions.remove((String) r.get("PASSWORD_CLAIM_SECRET_BLOCK"));
                if (s == null || !"PASSWORD_VERIFIER".equals(in.get("ChallengeName"))) {
                    throw notAuthorized("Invalid session for the user.");
                }
                checkSecretHash((String) r.get("USERNAME"), (String) r.get("SECRET_HASH"));
                // S = (A * v^u)^b, the key from HKDF(S, u), the claim over pool name, user id, secret block, timestamp
                BigInteger u = new BigInteger(1, sha256(s.a.toByteArray(), s.bPublic.toByteArray()));
                BigInteger secret = s.a.multiply(s.user.verifier.modPow(u, N)).mod(N).modPow(s.b, N);
                byte[] key = Arrays.copyOf(hmac(hmac(u.toByteArray(), secret.toByteArray()), utf8("Caldera Derived Key"), new byte[]{1}), 16);
                byte[] claim = hmac(key, utf8(poolName), utf8(s.user.username),
                        Base64.getDecoder().decode((String) r.get("PASSWORD_CLAIM_SECRET_BLOCK")), utf8(String.valueOf(r.get("TIMESTAMP"))));
                Object signature = r.get("PASSWORD_CLAIM_SIGNATURE");
                if (!(signature instanceof String) || !MessageDigest.isEqual(claim, Base64.getDecoder().decode((String) signature))) {
                    throw notAuthorized("Incorrect username or password.");
                }
                return map("ChallengeParameters", map(), "AuthenticationResult", tokens(s.user, true));
            }
            case "GetUser": {
                User u = user((String) verifyJwt(str(in, "AccessToken"), "access").get("username"));
                return map("Username", u.username, "UserAttributes", Arrays.asList(
                        map("Name", "sub", "Value", u.sub), map("Name", "email", "Value", u.email)));
            }
            default:
                throw new Fault(400, "UnknownOperationException", op);
        }
    }

    private User newUser(String username, String email, String password) {
        User u = new User();
        u.username = username;
        u.email = email;
        u.sub = UUID.randomUUID().toString();
        setPassword(u, password);
        users.put(username.toLowerCase(Locale.US), u);
        return u;
    }

    /** The verifier v = g^x, x = H(salt | H(poolName | userId | ":" | password)). */
    private void setPassword(User u, String password) {
        u.salt = new BigInteger(128, random);
        BigInteger x = new BigInteger(1, sha256(u.salt.toByteArray(), sha256(utf8(poolName + u.username + ":" + password))));
        u.verifier = G.modPow(x, N);
    }

    private User user(String username) {
        User u = username == null ? null : users.get(username.toLowerCase(Locale.US));
        if (u == null) throw new Fault(400, "UserNotFoundException", "User does not exist.");
        return u;
    }

    private void checkSecretHash(String username, String secretHash) {
        String expected = Base64.getEncoder().encodeToString(hmac(utf8(clientSecret), utf8(username + clientId)));
        if (!expected.equals(secretHash)) throw notAuthorized("Unable to verify secret hash for client " + clientId);
    }

    private String mailCode(User u) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        mailbox.put(u.username.toLowerCase(Locale.US), code);
        return code;
    }

    private static Map<String, Object> delivery(User u) {
        return map("AttributeName", "email", "DeliveryMedium", "EMAIL", "Destination", u.email);
    }

    private static Fault codeMismatch() {
        return new Fault(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
    }

    private static Fault notAuthorized(String message) {
        return new Fault(400, "NotAuthorizedException", message);
    }

    private Map<String, Object> tokens(User u, boolean withRefresh) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> result = map(
                "IdToken", jwt(map("sub", u.sub, "email", u.email, "cognito:username", u.username, "token_use", "id",
                        "aud", clientId, "iss", "https://cognito-idp." + region + ".amazonaws.com/" + userPoolId,
                        "iat", now, "exp", now + tokenSeconds)),
                "AccessToken", jwt(map("sub", u.sub, "username", u.username, "token_use", "access", "client_id", clientId,
                        "iat", now, "exp", now + tokenSeconds)),
                "ExpiresIn", tokenSeconds, "TokenType", "Bearer");
        if (withRefresh) {
            String refresh = UUID.randomUUID().toString() + UUID.randomUUID();
            refreshTokens.put(refresh, u.username);
            result.put("RefreshToken", refresh);
        }
        return result;
    }

    private String jwt(Map<String, Object> claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString(utf8("{\"alg\":\"HS256\",\"typ\":\"JWT\"}")) + "." + b64.encodeToString(utf8(gson.toJson(claims)));
        return signed + "." + b64.encodeToString(hmac(jwtKey, utf8(signed)));
    }

    /** The claims of a token this service issued, still valid and of this use. */
    private Map<?, ?> verifyJwt(String token, String use) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]),
                hmac(jwtKey, utf8(parts[0] + "." + parts[1])))) {
            throw notAuthorized("Invalid login token.");
        }
        Map<?, ?> claims = gson.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), Map.class);
        if (!use.equals(claims.get("token_use"))) throw notAuthorized("Invalid login token.");
        if (((Number) claims.get("exp")).longValue() <= System.currentTimeMillis() / 1000) {
            throw notAuthorized("Invalid login token. Token expired");
        }
        return claims;
    }

    // ------------------------------------------------------------------ identity pool

    private Object identity(String op, Map<String, Object> in) {
        switch (op) {
            case "GetId": {
                if (!identityPoolId.equals(in.get("IdentityPoolId"))) throw new Fault(400, "ResourceNotFoundException", "IdentityPool not found.");
                String sub = loginSub(in.get("Logins"));
                for (Map.Entry<String, String> e : identities.entrySet()) {
                    if (sub != null && sub.equals(e.getValue())) return map("IdentityId", e.getKey());
                }
                String id = region + ":" + UUID.randomUUID();
                identities.put(id, sub == null ? "" : sub);
                return map("IdentityId", id);
            }
            case "GetCredentialsForIdentity": {
                String id = str(in, "IdentityId");
                String owner = identities.get(id);
                if (owner == null) throw new Fault(400, "ResourceNotFoundException", "Identity '" + id + "' not found.");
                String sub = loginSub(in.get("Logins"));
                if (!owner.equals(sub == null ? "" : sub)) {
                    throw notAuthorized("Logins don't match. Please include at least one valid login for this identity or identity pool.");
                }
                Credentials c = new Credentials();
                c.identityId = id;
                c.secret = UUID.randomUUID().toString().replace("-", "");
                c.session = UUID.randomUUID().toString() + UUID.randomUUID();
                c.expiration = System.currentTimeMillis() / 1000 + credentialSeconds;
                String keyId = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
                credentials.put(keyId, c);
                return map("IdentityId", id, "Credentials",
                        map("AccessKeyId", keyId, "SecretKey", c.secret, "SessionToken", c.session, "Expiration", c.expiration));
            }
            default:
                throw new Fault(400, "UnknownOperationException", op);
        }
    }

    /** The user behind Logins (null without Logins): the user pool's IdToken, checked. */
    private String loginSub(Object logins) {
        if (!(logins instanceof Map) || ((Map<?, ?>) logins).isEmpty()) return null;
        Object token = ((Map<?, ?>) logins).get("cognito-idp." + region + ".amazonaws.com/" + userPoolId);
        if (!(token instanceof String)) throw notAuthorized("Invalid login token. Issuer doesn't match providerName");
        return (String) verifyJwt((String) token, "id").get("sub");
    }

    // ------------------------------------------------------------------ SigV4

    /** Checks the request's SigV4 signature; returns the identity whose credentials signed it. */
    private String verifySignature(HttpExchange ex, byte[] body, String service, boolean api) {
        Matcher m = AUTHORIZATION.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!m.matches()) throw new Fault(403, "IncompleteSignatureException", "Authorization header requires a SigV4 signature.");
        Credentials c = credentials.get(m.group(1));
        if (c == null || !c.session.equals(ex.getRequestHeaders().getFirst("X-Amz-Security-Token"))) {
            throw new Fault(403, "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        if (c.expiration <= System.currentTimeMillis() / 1000) {
            throw new Fault(403, "ExpiredTokenException", "The security token included in the request is expired");
        }
        String date = ex.getRequestHeaders().getFirst("X-Amz-Date");
        if (date == null || !date.matches("[0-9]{8}T[0-9]{6}Z") || !date.startsWith(m.group(2))) {
            throw new Fault(403, "IncompleteSignatureException", "X-Amz-Date must be in ISO-8601 basic format and match the credential scope.");
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) > 15 * 60 * 1000) {
                throw new Fault(403, "InvalidSignatureException", "Signature expired: " + date);
            }
        } catch (java.text.ParseException e) {
            throw new Fault(403, "IncompleteSignatureException", "Bad X-Amz-Date " + date);
        }
        String scopeRegion = identityPoolId.split(":")[0];
        if (!m.group(3).equals(scopeRegion) || !m.group(4).equals(service)) {
            throw new Fault(403, "InvalidSignatureException", "Credential should be scoped to " + scopeRegion + "/" + service);
        }
        StringBuilder canonical = new StringBuilder();
        canonical.append(ex.getRequestMethod()).append('\n').append(canonicalPath(ex.getRequestURI().getPath())).append('\n');
        canonical.append(canonicalQuery(ex.getRequestURI().getRawQuery())).append('\n');
        List<String> signed = Arrays.asList(m.group(5).split(";"));
        if (!signed.contains("host")) throw new Fault(403, "InvalidSignatureException", "The host header must be signed.");
        for (String name : signed) {
            String value = ex.getRequestHeaders().getFirst(name);
            canonical.append(name).append(':').append(value == null ? "" : value.trim()).append('\n');
        }
        canonical.append('\n').append(m.group(5)).append('\n').append(hex(sha256(body)));
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n" + hex(sha256(utf8(canonical.toString())));
        byte[] key = hmac(utf8("AWS4" + c.secret), utf8(m.group(2)));
        for (String part : new String[]{m.group(3), m.group(4), "aws4_request"}) key = hmac(key, utf8(part));
        if (!hex(hmac(key, utf8(toSign))).equals(m.group(6))) {
            throw new Fault(403, "InvalidSignatureException", "The request signature we calculated does not match the signature you provided.");
        }
        return c.identityId;
    }

    /** Each path segment URI-encoded, unreserved characters kept. */
    private static String canonicalPath(String path) {
        StringBuilder out = new StringBuilder();
        for (byte b : utf8(path)) {
            char ch = (char) (b & 0xff);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || "-._~/".indexOf(ch) >= 0) {
                out.append(ch);
            } else {
                out.append(String.format(Locale.US, "%%%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    /** The query's parameters, each name and value URI-encoded (RFC 3986), sorted by name and then value. */
    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) return "";
        List<String[]> pairs = new ArrayList<>();
        for (String param : rawQuery.split("&")) {
            String[] nameValue = param.split("=", 2);
            pairs.add(new String[]{queryEncode(nameValue[0]), queryEncode(nameValue.length > 1 ? nameValue[1] : "")});
        }
        pairs.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
        StringBuilder out = new StringBuilder();
        for (String[] p : pairs) out.append(out.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        return out.toString();
    }

    /** A raw query part decoded, then encoded as SigV4 asks: unreserved characters kept, all else %XX. */
    private static String queryEncode(String raw) {
        try {
            return canonicalPath(URLDecoder.decode(raw, "UTF-8")).replace("/", "%2F");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ sync

    private Object sync(String op, Map<String, Object> in, String caller) {
        if (!identityPoolId.equals(in.get("IdentityPoolId"))) throw new Fault(404, "ResourceNotFoundException", "IdentityPool not found.");
        if (!caller.equals(in.get("IdentityId"))) throw notAuthorized("Access to Identity '" + in.get("IdentityId") + "' is forbidden.");
        switch (op) {
            case "RegisterDevice": {
                String key = caller + " " + str(in, "Platform") + " " + str(in, "Token");
                String deviceId = pushDevices.get(key);
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    pushDevices.put(key, deviceId);
                    pushTokens.put(deviceId, str(in, "Token"));
                }
                return map("DeviceId", deviceId);
            }
            case "SubscribeToDataset": {
                String deviceId = str(in, "DeviceId");
                if (!pushDevices.containsValue(deviceId)) throw new Fault(404, "ResourceNotFoundException", "Device not found.");
                subscriptions.add(deviceId + " " + str(in, "DatasetName"));
                return map();
            }
            case "ListRecords": {
                List<Map<String, Object>> list = new ArrayList<>();
                long count = 0;
                for (Map<String, Object> r : records(caller, str(in, "DatasetName")).values()) {
                    list.add(r);
                    count = Math.max(count, (Long) r.get("SyncCount"));
                }
                String session = UUID.randomUUID().toString();
                syncSessions.put(session, caller);
                return map("Records", list, "Count", list.size(), "DatasetSyncCount", count, "SyncSessionToken", session);
            }
            default:
                throw new Fault(400, "UnknownOperationException", op);
        }
    }

    /** POST /identitypools/{pool}/identities/{id}/datasets/{name}: all patches or none. */
    private Object updateRecords(HttpExchange ex, Map<String, Object> in, String caller) {
        Matcher m = DATASET.matcher(ex.getRequestURI().getPath());
        if (!ex.getRequestMethod().equals("POST") || !m.matches()) throw new Fault(404, "ResourceNotFoundException", "Not found.");
        if (!identityPoolId.equals(m.group(1))) throw new Fault(404, "ResourceNotFoundException", "IdentityPool not found.");
        if (!caller.equals(m.group(2))) throw notAuthorized("Access to Identity '" + m.group(2) + "' is forbidden.");
        if (!caller.equals(syncSessions.get((String) in.get("SyncSessionToken")))) {
            throw new Fault(400, "InvalidParameterException", "Invalid SyncSessionToken");
        }
        Map<String, Map<String, Object>> records = records(caller, m.group(3));
        List<?> patches = (List<?>) in.get("RecordPatches");
        for (Object o : patches) {
            Map<?, ?> p = (Map<?, ?>) o;
            Map<String, Object> r = records.get((String) p.get("Key"));
            long current = r == null ? 0 : (Long) r.get("SyncCount");
            if (((Number) p.get("SyncCount")).longValue() != current) {
                throw new Fault(409, "ResourceConflictException", "Current SyncCount for: " + p.get("Key") + " is: " + current
                        + " not: " + ((Number) p.get("SyncCount")).longValue());
            }
        }
        List<Map<String, Object>> updated = new ArrayList<>();
        for (Object o : patches) {
            Map<?, ?> p = (Map<?, ?>) o;
            String value = "remove".equals(p.get("Op")) ? null : (String) p.get("Value");
            Number modified = (Number) p.get("DeviceLastModifiedDate");
            updated.add(write(caller, m.group(3), (String) p.get("Key"), value, ((Number) p.get("SyncCount")).longValue(),
                    modified == null ? System.currentTimeMillis() / 1000 : modified.longValue(), String.valueOf(in.get("DeviceId"))));
        }
        return map("Records", updated);
    }

    private Map<String, Map<String, Object>> records(String identityId, String name) {
        Map<String, Map<String, Object>> records = datasets.get(identityId + " " + name);
        if (records == null) {
            records = new TreeMap<>();
            datasets.put(identityId + " " + name, records);
        }
        return records;
    }

    private Map<String, Object> write(String identityId, String name, String key, String value, long syncCount, long deviceModified, String by) {
        Map<String, Object> r = map("Key", key, "Value", value, "SyncCount", syncCount + 1,
                "LastModifiedDate", System.currentTimeMillis() / 1000, "LastModifiedBy", by, "DeviceLastModifiedDate", deviceModified);
        records(identityId, name).put(key, r);
        return r;
    }

    // ------------------------------------------------------------------ feedback API

    private Object feedback(HttpExchange ex, Map<String, Object> in, String caller) {
        String path = ex.getRequestURI().getPath();
        Matcher findMe = FIND_ME.matcher(path);
        if (ex.getRequestMethod().equals("POST") && findMe.matches()) {
            int code = Integer.parseInt(findMe.group(1));
            if (!findMeCodes.remove(Integer.valueOf(code))) throw new Fault(404, "NotFoundException", "Invalid code");
            in.put("identityId", caller);
            foundPhones.put(code, in);
            return map("message", "Code accepted");
        }
        if (ex.getRequestMethod().equals("PUT") && path.matches("/[^/]+")) {
            in.put("identityId", caller);
            feedback.add(in);
            return map("message", "Feedback received");
        }
        throw new Fault(404, "NotFoundException", "Missing Authentication Token");
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, Object> json(byte[] body) {
        @SuppressWarnings("unchecked")
        Map<String, Object> in = gson.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
        return in == null ? new HashMap<String, Object>() : in;
    }

    private static String str(Map<String, Object> in, String name) {
        Object v = in.get(name);
        if (!(v instanceof String)) throw new Fault(400, "InvalidParameterException", name + " is required");
        return (String) v;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
