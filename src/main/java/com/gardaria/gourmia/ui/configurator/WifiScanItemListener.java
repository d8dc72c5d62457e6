/*
 * Callback that receives the discovered device a user taps in a scan list.
 */
package com.gardaria.gourmia.ui.configurator;

import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

public interface WifiScanItemListener {
    void onClick(DiscoveredDevice device);
}
