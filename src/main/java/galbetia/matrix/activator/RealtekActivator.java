/*
 * Wi-Fi provisioning through the Realtek SimpleConfig native library. The constructor sets up the
 * library and a main-thread handler that reacts to its messages. Start runs a worker thread that
 * waits for an IP, builds the profile and sends for up to 30 seconds with fast timings. If time
 * has not yet run out, it keeps sending with slower timings until about timeout_ms has passed. The
 * handler and the worker share TimesupFlag_cfg to end the first phase early.
 */
package galbetia.matrix.activator;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.realtek.simpleconfiglib.SCLibrary;

public class RealtekActivator extends DeviceActivator {
    private SCLibrary SCLib = new SCLibrary();
    /**
     * Set true by the handler on message 0 or by the worker once timeout_ms is reached; when true,
     * the slower second phase is skipped.
     */
    private boolean TimesupFlag_cfg;

    static {
        // Loads the native library once, when the class is first used, before any SCLibrary call.
        System.loadLibrary("simpleconfiglib");
    }

    public RealtekActivator() {
        SCLib.rtk_sc_init();
        SCLib.WifiInit(appContext);
        // Messages from the library come in on the main thread; 0 and -1 stop sending, while the
        // other known codes are only logged.
        SCLib.TreadMsgHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Log.d(TAG, "DiscoverACK");
                        break;
                    case -2:
                        Log.d(TAG, "Discovery timeout.");
                        break;
                    case 3:
                        Log.d(TAG, "Del Profile ACK");
                        break;
                    case 4:
                        Log.d(TAG, "Rename Device ACK");
                        break;
                    case 0:
                        // Message 0 also sets the flag, so the worker leaves its first loop within
                        // about a second and skips the second phase.
                        SCLib.rtk_sc_stop();
                        TimesupFlag_cfg = true;
                        break;
                    case -1:
                        SCLib.rtk_sc_stop();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void startAbleLink(final String ssid, final String password, final int timeout_ms) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Retries reading the IP up to 200 times with no delay, and starts nothing if it
                // stays 0.
                int ipToInt = SCLib.WifiGetIpInt();

                int i = 200;
                while ((i > 0) && (ipToInt == 0)) {
                    i--;
                    ipToInt = SCLib.WifiGetIpInt();
                }

                if (ipToInt == 0) {
                    return;
                }

                // The profile must be built from the SSID, password and IP before sending starts.
                SCLib.rtk_sc_reset();
                SCLib.rtk_sc_set_default_pin("");
                SCLib.rtk_sc_set_pin(null);
                SCLib.rtk_sc_set_ssid(ssid);
                SCLib.rtk_sc_set_password(password);
                SCLib.rtk_sc_set_ip(ipToInt);
                SCLib.rtk_sc_build_profile();

                // These are static fields, so the timings apply to every SCLibrary user in the
                // process.
                SCLibrary.ProfileSendTimeMillis = 120 * 1000; //time for profile pre-send
                SCLibrary.ProfileSendTimeIntervalMs = 50; //time interval to build profile
                SCLibrary.PacketSendTimeIntervalMs = 0; //send packet over 0ms
                SCLibrary.EachPacketSendCounts = 1; //each packets send 1 times

                TimesupFlag_cfg = false;
                // Device-specific timing changes are applied after the defaults above, so they
                // override them.
                exception_action();
                SCLib.rtk_sc_start();

                // elapsed time in milliseconds
                int count = 0;
                // Counts whole seconds in milliseconds. For example, with timeout_ms = 20000 the
                // flag is set at 20000 and the loop ends; with 60000 the loop ends at the 30000
                // cap with the flag still false.
                while (true) {
                    try {
                        Thread.sleep(1000);
                        count += 1000;
                        if (count >= timeout_ms) {
                            TimesupFlag_cfg = true;
                        }

                        if (TimesupFlag_cfg || count >= 30000)
                        {
                            break;
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // Only reached when neither the timeout nor message 0 ended the first phase, so
                // sending goes on with wider intervals.
                if (!TimesupFlag_cfg) {
                    SCLibrary.ProfileSendTimeIntervalMs = 200;
                    SCLibrary.PacketSendTimeIntervalMs = 10;
                    SCLibrary.EachPacketSendCounts = 1;

                    count = 0;
                    try {
                        do {
                            Thread.sleep(1000);
                            count++;
                        } while ((timeout_ms - 1000 * 30) / 1000 - count >= 0);
                    } catch (InterruptedException ex) {
                    }

                    SCLib.rtk_sc_stop();
                }
            }
        }).start();
    }

    /**
     * Narrows the packet interval for the listed phone models. A link speed above 78 Mbps then
     * overrides both intervals, whatever the model.
     */
    private void exception_action() {
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            if (Build.MODEL.equalsIgnoreCase("G9008")) {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            } else if (Build.MODEL.contains("SM-G9208")) {
                SCLibrary.PacketSendTimeIntervalMs = 10;
            } else if (Build.MODEL.contains("N900")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            } else if (Build.MODEL.contains("SM-N910U")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            if (Build.MODEL.equalsIgnoreCase("MI 4W")) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
            int index = Build.MODEL.indexOf("Xperia");
            // Matches only when "Xperia" appears after the start of the model name, because an
            // index of 0 fails the check.
            if (index > 0) {
                SCLibrary.PacketSendTimeIntervalMs = 5;
            }
        }
        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info.getLinkSpeed() > 78) {
            SCLibrary.ProfileSendTimeIntervalMs = 100;
            SCLibrary.PacketSendTimeIntervalMs = 15;
        }
    }

    @Override
    public void stopAblelink() {
        // Stops sending and then shuts the library down.
        SCLib.rtk_sc_stop();
        SCLib.rtk_sc_exit();
    }
}
