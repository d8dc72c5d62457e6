/*
 * Two device classes whose ordinals match their given numbers.
 */
package com.gardaria.gourmia.ui.recipes

enum class DeviceClass(deviceClass: Int) {
    TEA(0),
    COOKING(1)
}
