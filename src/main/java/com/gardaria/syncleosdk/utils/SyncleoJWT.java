/*
 * Splits a dot-separated token into header, payload and signature bytes decoded from URL-safe
 * Base64. It can rebuild the token text from those bytes, or parse the header and payload JSON
 * into Maps with Gson.
 */
package com.gardaria.syncleosdk.utils;

import android.util.Base64;

import com.google.gson.Gson;

import java.util.Map;

public class SyncleoJWT {
    private byte[] headerData;
    private byte[] payloadData;
    private byte[] signature;

    private Gson mGson = new Gson();

    //initialize from string
    public SyncleoJWT(String jwt) {
        init(jwt);
    }

    //initialize from data
    public SyncleoJWT(byte[] jwtData) {
        init(new String(jwtData));
    }

    private void init(String jwt) {
        // The input needs at least three dot-separated parts: "a.b" throws
        // ArrayIndexOutOfBoundsException, and parts past the third are ignored.
        String[] jwtParts = jwt.split("\\.");
        headerData = JWTB64ToData(jwtParts[0]);
        payloadData = JWTB64ToData(jwtParts[1]);
        signature = JWTB64ToData(jwtParts[2]);
    }

    //get data
    public byte[] getData() {
        // Re-encodes without padding or line breaks, so a token decoded from unpadded parts
        // rebuilds to the same text.
        String jwtStr = String.format("%s.%s.%s", JWTDataToB64(headerData),
                JWTDataToB64(payloadData),
                JWTDataToB64(signature));
        return jwtStr.getBytes();
    }

    //get header
    public Map getHeader() {
        return mGson.fromJson(new String(headerData), Map.class);
    }

    //get payload
    public Map getPayload() {
        return mGson.fromJson(new String(payloadData), Map.class);
    }

    //get signature
    public byte[] getSignature() {
        return signature;
    }

    //data to base64
    static String JWTDataToB64(byte[] data) {
        return Base64.encodeToString(data,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    //base64 to data
    static byte[] JWTB64ToData(String b64) {
        return Base64.decode(b64, Base64.URL_SAFE);
    }
}
