/*
 * Delivers a list of synced device records on success, where the list may be null, or a
 * SyncleoError on failure.
 */
package com.gardaria.syncleosdk.interfaces;

import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.models.SyncleoSyncedDeviceRecord;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.List;

//callback for synced devices
public interface SyncleoDevicesCallback {
    void onSuccess(@Nullable List<SyncleoSyncedDeviceRecord> devices);

    void onError(SyncleoError error);
}
