/*
 * Wi-Fi provisioning for AI6060H devices: start launches a UDP sending thread carrying the SSID,
 * password and the phone's IP, and stop tells that thread to exit.
 */
package galbetia.matrix.activator;

import galbetia.matrix.util.NetworkUtils;

import com.AI6060H.SendUdpThread;

public class AI6060HActivator extends DeviceActivator {
    private SendUdpThread task;

    @Override
    public void startAbleLink(String ssid, String password, int timeout_ms) {
        task = new SendUdpThread(ssid, password, NetworkUtils.getIpAddress(appContext));
        task.start();
    }

    @Override
    public void stopAblelink() {
        // Ends the thread created by the latest startAbleLink call by setting its exit flag.
        task.setExitProcess(true);
    }
}
