package com.gardaria.gourmia.api

import com.gardaria.gourmia.utils.Promise
import com.gardaria.syncleosdk.SyncleoSDK
import com.gardaria.syncleosdk.interfaces.ErrorCallback
import com.gardaria.syncleosdk.interfaces.SyncleoDevicesCallback
import com.gardaria.syncleosdk.models.SyncleoSyncedDeviceRecord
import com.gardaria.syncleosdk.utils.SyncleoError

/**
 * The synced "devices" dataset of the signed-in user, as Promises: errors come as SyncleoError.
 */
object Api {

    /** Resolves with the List<SyncleoSyncedDeviceRecord> on the server. */
    fun deviceList(): Promise {
        val p = Promise()
        SyncleoSDK.getInstance().listDevicesWithCallback(object : SyncleoDevicesCallback {
            override fun onSuccess(devices: List<SyncleoSyncedDeviceRecord>?) {
                p.resolve(devices)
            }

            override fun onError(error: SyncleoError?) {
                p.reject(error)
            }
        })
        return p
    }

    fun saveDevices(devices: List<SyncleoSyncedDeviceRecord>): Promise {
        val p = Promise()
        SyncleoSDK.getInstance().saveDevices(devices, object : ErrorCallback {
            override fun onSuccess() {
                p.resolve(null)
            }

            override fun onError(error: SyncleoError?) {
                p.reject(error)
            }
        })
        return p
    }
}
