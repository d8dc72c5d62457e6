/*
 * Wi-Fi provisioning through the HiFlying multicast smart-link library. Start posts the work to
 * the main thread, where it takes the shared linker, starts it with the credentials and attaches a
 * listener that only logs results. Stop detaches the listener and stops the linker.
 */
package galbetia.matrix.activator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

public class HFActivator extends DeviceActivator {
    private MulticastSmartLinker smartLinker;

    @Override
    public void startAbleLink(final String ssid, final String password, final int timeout_ms) {
        // The start runs later on the main looper, so smartLinker stays null until that posted
        // task has run.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    smartLinker = MulticastSmartLinker.getInstance();
                    smartLinker.start(appContext, password, ssid);
                    // The listener is attached after start, and each of its callbacks only writes
                    // a log line.
                    smartLinker.setOnSmartLinkListener(new OnSmartLinkListener() {
                        @Override
                        public void onLinked(SmartLinkedModule smartLinkedModule) {
                            Log.d(TAG, "onLinked ip:" + smartLinkedModule.getIp() + ", MAC:" + smartLinkedModule.getMac());
                        }

                        @Override
                        public void onCompleted() {
                            Log.d(TAG, "onCompleted");
                        }

                        @Override
                        public void onTimeOut() {
                            Log.d(TAG, "onTimeOut");
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stopAblelink() {
        if (null != smartLinker) {
            // The listener is cleared first, so callbacks no longer arrive while the linker shuts
            // down.
            smartLinker.setOnSmartLinkListener(null);
            smartLinker.stop();
        }
    }
}
