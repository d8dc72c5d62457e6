/*
 * Reads the phone's current Wi-Fi connection: network name, access point BSSID and own IP.
 */
package galbetia.matrix.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * The SSID without the quotes WifiInfo puts around it.
     */
    public static String getSSID(Context context) {
        return getWifiInfo(context).getSSID().replace("\"", "");
    }

    public static String getBSSID(Context context) {
        return getWifiInfo(context).getBSSID();
    }

    /**
     * The IPv4 address as WifiInfo gives it (first octet in the lowest byte), 0 when not connected.
     */
    public static int getIpAddress(Context context) {
        return getWifiInfo(context).getIpAddress();
    }
}
