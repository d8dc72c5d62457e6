/*
 * Memberless marker type that GroupItem uses to hold a device's state.
 */
package com.gardaria.gourmia.ui.main.devices.model;

public interface DeviceState {
}
