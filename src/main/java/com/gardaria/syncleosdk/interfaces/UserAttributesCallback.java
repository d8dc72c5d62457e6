/*
 * Returns user attributes as a String-to-String map, which may be null, or a possibly null
 * SyncleoError on failure.
 */
package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.Map;

//callback for user attributes
public interface UserAttributesCallback {
    void onSuccess(@Nullable Map<String, String> attributes);

    void onError(@Nullable SyncleoError error);
}
