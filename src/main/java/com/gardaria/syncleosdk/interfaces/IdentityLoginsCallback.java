/*
 * Receives identity logins as a raw, untyped Map on success, or a possibly null error on failure.
 */
package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.Map;

//callback for requesting identity logins
public interface IdentityLoginsCallback {
    void onSuccess(Map logins);

    void onError(@Nullable SyncleoError error);
}
