/*
 * Receives the outcome of an identity lookup: an identity id or an error, either of which may be
 * null.
 */
package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.utils.SyncleoError;

//callback for identity requests
public interface IdentityCallback {
    void onSuccess(@Nullable String identityId);

    void onError(@Nullable SyncleoError error);
}
