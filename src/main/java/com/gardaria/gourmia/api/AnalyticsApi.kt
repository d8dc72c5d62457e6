package com.gardaria.gourmia.api

import com.gardaria.gourmia.model.UserDevice
import com.gardaria.syncleolib.udp.model.DeviceToken
import com.gardaria.syncleosdk.SyncleoSDK

/**
 * Screen views and device events, handed to the SDK's analytics under the enum names. A device
 * event carries the device's vendor, type and token with the caller's properties.
 */
object AnalyticsApi {

    enum class ScreenType { Recipe, RecipeCategories, RecipeSearch, RecipeList, DeviceAdd, DevicePair, Feedback, FindMe, Settings, Manual, Progress }

    enum class DeviceEvent { Paired, Unpaired, Start, Stop }

    fun track(screen: ScreenType, properties: Map<String, Any?>) {
        SyncleoSDK.getInstance().trackScreen(screen.name, properties)
    }

    fun track(device: UserDevice, token: DeviceToken, event: DeviceEvent, properties: Map<String, Any?>) {
        val all = HashMap<String, Any?>(properties)
        all["vendor"] = device.deviceVendor
        all["type"] = device.deviceType
        all["token"] = token.asHex()
        SyncleoSDK.getInstance().trackEvent(event.name, all)
    }
}
