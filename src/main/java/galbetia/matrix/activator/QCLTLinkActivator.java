/*
 * Wi-Fi provisioning through the LTLink library singleton. It starts guidance first and then the
 * link with the password.
 */
package galbetia.matrix.activator;

import com.longthink.api.LTLink;

class QCLTLinkActivator extends DeviceActivator {
    private LTLink ltLink = LTLink.getInstance();

    @Override
    public void startAbleLink(String ssid, String password, int timeout_ms) {
        // Guidance is started before startLink, and this order is kept on every start.
        ltLink.startGuidance(appContext);
        ltLink.startLink(null, password, null, appContext);
    }

    @Override
    public void stopAblelink() {
        ltLink.stopLink();
    }
}
