/*
 * Stores app data in shared preferences through SharedPreferenceHelper and SyncleoSDK.appContext:
 * a phone id created on first use, objects serialized to JSON with Gson, and raw bytes as Base64
 * text. Each setter given null writes a null string, and each getter returns null for a missing
 * key, so null round-trips as absence.
 */
package com.gardaria.syncleosdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.google.gson.Gson;
import com.gardaria.syncleosdk.SyncleoSDK;

import java.util.UUID;

//persistor for saving any data
public class SyncleoDataPersistor {

    private static final String CONST_PHONE_ID = "phone_id";
    private Gson mGson = new Gson();

    //get phone id, generating one if missing
    public String getPhoneId() {
        if (SyncleoSDK.appContext == null)
            return null;
        String phoneId =
                SharedPreferenceHelper.getSharedPreferenceString(SyncleoSDK.appContext,
                        CONST_PHONE_ID, null);
        // A missing or empty id is replaced by a random version-4 UUID and saved at once, so later
        // calls return the same value.
        if (phoneId == null || phoneId.isEmpty()) {
            phoneId = UUID.randomUUID().toString().toLowerCase();
            setPhoneId(phoneId);
        }
        return phoneId;
    }

    //set phone id
    public void setPhoneId(String phoneId) {
        SharedPreferenceHelper.setSharedPreferenceString(SyncleoSDK.appContext,
                CONST_PHONE_ID, phoneId);
    }

    //get persisted object
    @Nullable
    public Object getPersistedObject(@NonNull String key, Class objType) {
        String jsonStr =
                SharedPreferenceHelper.getSharedPreferenceString(SyncleoSDK.appContext,
                        key, null);
        // Gson returns null for a null JSON string, so a missing key yields null; stored JSON that
        // does not fit objType makes Gson throw JsonSyntaxException.
        return mGson.fromJson(jsonStr, objType);
    }

    //set persisted object
    public void setPersistedObject(@NonNull String key, @Nullable Object obj) {
        if (obj == null) {
            // Passing null to putString removes the key, which is why the getters then treat it as
            // missing.
            SharedPreferenceHelper.setSharedPreferenceString(SyncleoSDK.appContext, key,
                    null);
            return;
        }
        String jsonStr = mGson.toJson(obj);
        SharedPreferenceHelper.setSharedPreferenceString(SyncleoSDK.appContext, key,
                jsonStr);
    }

    //get persisted data
    @Nullable
    public byte[] getPersistedData(@NonNull String key) {
        String encDataStr =
                SharedPreferenceHelper.getSharedPreferenceString(SyncleoSDK.appContext,
                        key, null);
        if (encDataStr == null) {
            return null;
        }
        // Decodes the text written by setPersistedData; stored text that is not valid Base64 makes
        // decode throw IllegalArgumentException.
        return Base64.decode(encDataStr, Base64.NO_WRAP);
    }

    //set persisted data
    public void setPersistedData(@NonNull String key, @Nullable byte[] data) {
        if (data == null) {
            SharedPreferenceHelper.setSharedPreferenceString(SyncleoSDK.appContext, key,
                    null);
            return;
        }
        // NO_WRAP keeps the encoded text on one line, with no newline every 76 characters.
        String encDataStr = Base64.encodeToString(data, Base64.NO_WRAP);
        SharedPreferenceHelper.setSharedPreferenceString(SyncleoSDK.appContext, key,
                encDataStr);
    }
}
