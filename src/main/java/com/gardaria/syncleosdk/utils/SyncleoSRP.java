package com.gardaria.syncleosdk.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

//client side of the user pool's SRP-6a sign-in (USER_SRP_AUTH): 3072-bit group of RFC 3526/5054, g = 2, SHA-256.
//Big integers enter the hashes as BigInteger.toByteArray() (big-endian, a leading zero byte when the top bit is set).
public class SyncleoSRP {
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
    private static final BigInteger g = BigInteger.valueOf(2);
    //k = H(N | g)
    private static final BigInteger k = new BigInteger(1, hash(N.toByteArray(), g.toByteArray()));

    private String poolName;
    private String username;
    private String password;
    private BigInteger a;
    private BigInteger A;
    private String timestamp;

    //poolName is the part of the user pool id after "_"
    public SyncleoSRP(String poolName, String username, String password) {
        this.poolName = poolName;
        this.username = username;
        this.password = password;
        this.a = new BigInteger(1024, new SecureRandom()).mod(N);
        this.A = g.modPow(this.a, N);
    }

    //SRP_A as hex
    public String getPublicA() {
        return this.A.toString(16);
    }

    //user id the server hashed the verifier with (USER_ID_FOR_SRP)
    public void setUsername(String username) {
        this.username = username;
    }

    //TIMESTAMP that the last signature() signed
    public String getTimestampString() {
        return this.timestamp;
    }

    //PASSWORD_CLAIM_SIGNATURE (Base64) for the server's SALT and SRP_B (hex) and the decoded SECRET_BLOCK; null if B mod N or u is 0
    public String signature(String saltHex, String srpBHex, byte[] secretBlock) {
        BigInteger B = new BigInteger(srpBHex, 16);
        BigInteger u = new BigInteger(1, hash(this.A.toByteArray(), B.toByteArray()));
        if (B.mod(N).signum() == 0 || u.signum() == 0) {
            return null;
        }

        //x = H(salt | H(poolName | userId | ":" | password)), S = (B - k * g^x) ^ (a + u * x) mod N
        byte[] userHash = hash((this.poolName + this.username + ":" + this.password).getBytes(StandardCharsets.UTF_8));
        BigInteger x = new BigInteger(1, hash(new BigInteger(saltHex, 16).toByteArray(), userHash));
        BigInteger S = B.subtract(k.multiply(g.modPow(x, N))).mod(N).modPow(this.a.add(u.multiply(x)), N);

        //HKDF-SHA256(ikm S, salt u, info "Caldera Derived Key"), first 16 bytes
        byte[] prk = hmac(u.toByteArray(), S.toByteArray());
        byte[] key = Arrays.copyOf(hmac(prk, "Caldera Derived Key".getBytes(StandardCharsets.UTF_8), new byte[]{1}), 16);

        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = format.format(new Date());

        byte[] claim = hmac(key, this.poolName.getBytes(StandardCharsets.UTF_8), this.username.getBytes(StandardCharsets.UTF_8),
                secretBlock, this.timestamp.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(claim, Base64.NO_WRAP);
    }

    private static byte[] hash(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
