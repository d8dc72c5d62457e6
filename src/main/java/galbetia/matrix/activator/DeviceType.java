/*
 * Wi-Fi chip families, each provisioned by its own activator (see DeviceActivator.of).
 */
package galbetia.matrix.activator;

public enum DeviceType {
    MX_LEGACY, MXCHIP, HIFLYING, QC_SNIFFER, QC_LTLINK, ESP8266, AI6060H, BROADLINK, REALTEK
}
