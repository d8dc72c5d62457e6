/*
 * Reports an operation that has no result value: success takes no argument, and an error may be
 * null.
 */
package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.utils.SyncleoError;

//general error callback
public interface ErrorCallback {
    void onSuccess();

    void onError(@Nullable SyncleoError error);
}
