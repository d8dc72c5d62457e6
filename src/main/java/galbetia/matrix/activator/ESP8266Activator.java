/*
 * Wi-Fi provisioning through the Espressif ESPTouch library. The task runs on its own thread, and
 * stop interrupts it.
 */
package galbetia.matrix.activator;

import galbetia.matrix.util.NetworkUtils;

import com.espressif.iot.esptouch.EsptouchTask;

public class ESP8266Activator extends DeviceActivator {
    private EsptouchTask mEsptouchTask;

    @Override
    public void startAbleLink(String ssid, String password, int timeout_ms) {
        // A background thread is used so that startAbleLink returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mEsptouchTask = new EsptouchTask(ssid, NetworkUtils.getBSSID(appContext), password,
                        false, appContext);
                mEsptouchTask.executeForResults(0);
            }
        }).start();
    }

    @Override
    public void stopAblelink() {
        // The task is assigned on the background thread, so a stop that comes before that thread
        // runs does nothing.
        if (null != mEsptouchTask) {
            mEsptouchTask.interrupt();
        }
    }
}
