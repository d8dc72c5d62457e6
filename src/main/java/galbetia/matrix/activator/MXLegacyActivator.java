/*
 * Wi-Fi provisioning for older MXCHIP devices through EasyLink_plus. It sends the SSID and
 * password together with user info built from the current access point's BSSID and the phone's IP.
 */
package galbetia.matrix.activator;

import galbetia.matrix.util.NetworkUtils;

import com.mxchip.easylink.EasyLinkUserInfo;
import com.mxchip.easylink_plus.EasyLink_plus;

class MXLegacyActivator extends DeviceActivator {
    private EasyLink_plus linkPlus;

    @Override
    public void startAbleLink(String ssid, String password, int timeout_ms) {
        linkPlus = EasyLink_plus.getInstence();

        String mac = NetworkUtils.getBSSID(appContext);
        int ip = NetworkUtils.getIpAddress(appContext);
        EasyLinkUserInfo userInfo = new EasyLinkUserInfo(mac, ip, 1);

        // The strings are encoded with String.getBytes, so they use the platform's default
        // charset.
        linkPlus.transmitSettings(ssid.getBytes(), password.getBytes(), userInfo.getBytes());
    }

    @Override
    public void stopAblelink() {
        linkPlus.stopTransmitting();
    }
}
