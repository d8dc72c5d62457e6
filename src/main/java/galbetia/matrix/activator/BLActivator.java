/*
 * Wi-Fi provisioning through the Broadlink easy-config library, which is created with the
 * activator and reused across start and stop.
 */
package galbetia.matrix.activator;

import cn.com.broadlink.bleasyconfig.BLEasyConfig;

public class BLActivator extends DeviceActivator {
    private BLEasyConfig easyConfig = new BLEasyConfig();

    @Override
    public void startAbleLink(String ssid, String password, int timeout_ms) {
        // The timeout and the application context are passed straight through to the library.
        easyConfig.start(ssid, password, timeout_ms, appContext);
    }

    @Override
    public void stopAblelink() {
        easyConfig.stop();
    }
}
