package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.utils.SyncleoError;

//callback for AWS requests
public interface AWSRequestCallback {
    void onSuccess(@Nullable String response); //success

    void onError(SyncleoError error); //failure
}
