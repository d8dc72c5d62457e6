/*
 * One row of a grouped device list: either a header or an entry that may carry a saved user
 * device, a discovered device and a device state, any of which may be null.
 */
package com.gardaria.gourmia.ui.main.devices.model;

import android.support.annotation.Nullable;

import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public class GroupItem {
    public int id;

    public String title;
    public String subtitle;

    @Nullable
    public UserDevice userDevice;
    @Nullable
    public DiscoveredDevice discoveredDevice;

    /**
     * Only the constructors that take isHeader can create a header row; every other constructor
     * leaves it false.
     */
    public boolean isHeader;

    @Nullable
    public DeviceState deviceState;

    /**
     * Text-only row; the device references and the state stay null.
     */
    public GroupItem(int id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.isHeader = false;
    }

    public GroupItem(int id, String title, String subtitle, boolean isHeader) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.isHeader = isHeader;
    }

    public GroupItem(int id, String title, String subtitle, @Nullable UserDevice userDevice, @Nullable DiscoveredDevice discoveredDevice, @Nullable DeviceState deviceState) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;

        this.userDevice = userDevice;
        this.discoveredDevice = discoveredDevice;
        this.deviceState = deviceState;

        this.isHeader = false;
    }

    public GroupItem(int id, String title, String subtitle, @Nullable UserDevice userDevice, @Nullable DiscoveredDevice discoveredDevice, @Nullable DeviceState deviceState, boolean isHeader) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;

        this.userDevice = userDevice;
        this.discoveredDevice = discoveredDevice;
        this.deviceState = deviceState;

        this.isHeader = isHeader;
    }

    /**
     * Only the user device is set; by field defaults id is 0, title and subtitle are null and
     * isHeader is false.
     */
    public GroupItem(@Nullable UserDevice userDevice) {
        this.userDevice = userDevice;
    }

}
