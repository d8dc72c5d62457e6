/*
 * Holds static settings for local device communication. init records the application context and
 * domain id, and localDeviceManager lazily creates one shared LocalDeviceManager.
 */
package galbetia.matrix.local;

import android.content.Context;

public class MatrixLocal {

    private static LocalDeviceManager localDeviceManager;

    public static Context appContext;
    public static long domainId;
    /**
     * Destination of the device search broadcasts (UDP port 7689).
     */
    public static String broadcastAddress = "255.255.255.255";

    public static void init(Context app, long domainId) {
        appContext = app.getApplicationContext();
        MatrixLocal.domainId = domainId;
    }

    public static LocalDeviceManager localDeviceManager() {
        // The manager is created on the first call and reused on later calls.
        if (localDeviceManager == null) {
            localDeviceManager = new LocalDeviceManager();
        }
        return localDeviceManager;
    }

}
