/*
 * Base type and factory for device Wi-Fi provisioning. Callers pick an implementation with
 * of(type), then call startAbleLink with the network credentials and later stopAblelink. Each
 * subclass adapts one chip vendor's pairing library.
 */
package galbetia.matrix.activator;

import galbetia.matrix.local.MatrixLocal;

import android.content.Context;

public abstract class DeviceActivator {
    protected static final String TAG = "DeviceActivator";
    protected final Context appContext;

    protected DeviceActivator() {
        // The context is read from MatrixLocal when the activator is built, so it must be set
        // before any activator is created.
        this.appContext = MatrixLocal.appContext;
    }

    /**
     * Returns a new activator on every call and returns null for any type the switch does not
     * list.
     */
    public static DeviceActivator of(DeviceType type) {
        switch (type) {
            case MX_LEGACY:
                return new MXLegacyActivator();
            case MXCHIP:
                return new MXActivator();
            case HIFLYING:
                return new HFActivator();
            case QC_SNIFFER:
                return new QCSnifferActivator();
            case QC_LTLINK:
                return new QCLTLinkActivator();
            case ESP8266:
                return new ESP8266Activator();
            case AI6060H:
                return new AI6060HActivator();
            case BROADLINK:
                return new BLActivator();
            case REALTEK:
                return new RealtekActivator();
            default:
                return null;
        }
    }

    public abstract void startAbleLink(String ssid, String password, int timeout_ms);

    public abstract void stopAblelink();
}
