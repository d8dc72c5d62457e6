/*
 * Hands back an OkHttp request after signing, or a SyncleoError if signing failed.
 */
package com.gardaria.syncleosdk.interfaces;

import com.gardaria.syncleosdk.utils.SyncleoError;

import okhttp3.Request;

//callback for sign request
public interface SignRequestCallback {
    void onSuccess(Request signedRequest);

    void onError(SyncleoError error);
}
