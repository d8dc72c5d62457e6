/*
 * Wi-Fi provisioning through the MXCHIP EasyLink API. It starts FTC with the credentials, logs the
 * two strings passed to onFTCfinished and stops EasyLink on request.
 */
package galbetia.matrix.activator;

import android.util.Log;

import com.mxchip.easylink.EasyLinkAPI;
import com.mxchip.easylink.FTCListener;

public class MXActivator extends DeviceActivator {
    /**
     * Field initializers run after the superclass constructor, so appContext is already set here.
     */
    private EasyLinkAPI easyLinkAPI = new EasyLinkAPI(appContext);

    @Override
    public void startAbleLink(String ssid, String password, int timeout_ms) {
        easyLinkAPI.startFTC(ssid, password, new FTCListener() {

            @Override
            public void onFTCfinished(String ip, String data) {
                Log.d(TAG, ip + " " + data);
            }

            @Override
            public void isSmallMTU(int mtu) {
            }
        });
    }

    @Override
    public void stopAblelink() {
       easyLinkAPI.stopEasyLink();
    }
}
