/*
 * Wi-Fi provisioning through the Sniffer library singleton, started on the main thread with the
 * SSID and password.
 */
package galbetia.matrix.activator;

import android.os.Handler;
import android.os.Looper;

import com.pelrovia.api.Sniffer;

public class QCSnifferActivator extends DeviceActivator {
    private Sniffer sniffer;

    @Override
    public void startAbleLink(final String ssid, final String password, int timeout_ms) {
        // The start is posted to the main looper, so sniffer stays null until it runs, and a stop
        // called earlier does nothing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                sniffer = Sniffer.getInstance();
                sniffer.startSniffer(ssid, password);
            }
        });
    }

    @Override
    public void stopAblelink() {
        if (null != sniffer) {
            sniffer.stopSniffer();
        }
    }
}
