package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.NonNull;

import okhttp3.Request;

//Identity manager
public interface SyncleoIdentityManager {
    //get identity
    void getIdentityWithCallback(@NonNull IdentityCallback callback);

    //sign request
    void signRequest(@NonNull Request request, @NonNull SignRequestCallback callback);
}
