package com.gardaria.gourmia.utils;

import com.gardaria.gourmia.R;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Class is utility class for different operations with devices.
 */
public class DeviceUtils {

    /**
     * Method returns list of supported devices.
     *
     * @return list of all supported devices
     */
    public static List<DiscoveredDevice> getSupportedDevices() {
        List<DiscoveredDevice> devices = new ArrayList<>();

        devices.add(new DiscoveredDevice(3, false));
        devices.add(new DiscoveredDevice(4, true));
        devices.add(new DiscoveredDevice(7, false));
        devices.add(new DiscoveredDevice(8, false));
        devices.add(new DiscoveredDevice(9, true));
        devices.add(new DiscoveredDevice(10, false));
        devices.add(new DiscoveredDevice(12, true));
        devices.add(new DiscoveredDevice(21, false));
        devices.add(new DiscoveredDevice(26, false));
        devices.add(new DiscoveredDevice(24, false));
        devices.add(new DiscoveredDevice(27, false));
        devices.add(new DiscoveredDevice(28, false));

        return devices;
    }

    /**
     * Method returns random mac address as hex string without separators.
     *
     * @return mac address of device
     */
    public static String randomMacAddress(){

        Random rand = new Random();
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        macAddr[0] = (byte)(macAddr[0] & (byte)254);  //clearing lowest bit of first byte to make it unicast

        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Method returns random token for device.
     *
     * @return array of bytes, acting as device token
     */
    public static byte[] randomToken(){

        Random rand = new SecureRandom();
        byte[] token = new byte[16];
        rand.nextBytes(token);
        return token;
    }

    /**
     * Method returns resource id of device image by device type.
     *
     * @param type - device type
     * @return - resource id of image
     */
    public static int getDeviceImageByType(int type) {

        int image = R.drawable.ic_image_broken_black_24dp;

        switch (type) {
            case 1: image = R.drawable.gmc700;
                break;
            case 2: image = R.drawable.gsv900;
                break;
            case 3: image = R.drawable.gwtc8500;
                break;
            case 4: image = R.drawable.gwc4750;
                break;
            case 7: image = R.drawable.gcm1108;
                break;
            case 8: image = R.drawable.gcm1120;
                break;
            case 9: image = R.drawable.gsv150;
                break;
            case 10: image = R.drawable.gpc800;
                break;
            case 12: image = R.drawable.gta2800;
                break;
            case 21: image = R.drawable.gmc650;
                break;
            case 23: image = R.drawable.gtc8400;
                break;
            case 24: image = R.drawable.gmcw840;
                break;
            case 25: image = R.drawable.fridge;
                break;
            case 26: image = R.drawable.gmc522;
                break;
            case 27: image = R.drawable.gsv165;
                break;
            case 28: image = R.drawable.gsv170;
                break;
        }
        return image;
    }

    /**
     * Method returns model title by device type.
     *
     * @param type - device type
     * @return - title of device model
     */
    public static String getDeviceModelByType(int type) {

        String result = "Device";

        switch (type) {
            case 1: result = "GMC-700";
                break;
            case 2: result = "GSV-900";
                break;
            case 3: result = "GWTC-8500";
                break;
            case 4: result = "GCMW-4750";
                break;
            case 7: result = "GCM-1108";
                break;
            case 8: result = "GCM-1120";
                break;
            case 9: result = "GSV-150";
                break;
            case 10: result = "GPC-800";
                break;
            case 12: result = "GTA-2800";
                break;
            case 21: result = "GMC-650";
                break;
            case 23: result = "GTC-8400";
                break;
            case 24: result = "GMCW-840";
                break;
            case 25: result = "Fridge Button";
                break;
            case 26: result = "GMC-522";
                break;
            case 27: result = "GSV-165";
                break;
            case 28: result = "GSV-170";
                break;
        }
        return result;
    }

    /**
     * Method returns title of device by device type.
     *
     * @param type - device type
     * @return - title of device
     */
    public static String getDeviceNameByType(int type) {

        String result = "Device";

        switch (type) {
            case 1: result = "Multifunctional cooker GMC-700";
                break;
            case 2: result = "Sous Vide GSV-900";
                break;
            case 3: result = "Tea maker GWTC-8500";
                break;
            case 4: result = "Coffee maker GCMW-4750";
                break;
            case 7: result = "Coffee maker GCM-1108";
                break;
            case 8: result = "Coffee maker GCM-1120";
                break;
            case 9: result = "Sous Vide GSV-150";
                break;
            case 10: result = "Pressure Cooker GPC-800";
                break;
            case 12: result = "Air Fryer GTA-2800";
                break;
            case 21: result = "Sous Vide GMC-650";
                break;
            case 23: result = "Tea maker GTC-8400";
                break;
            case 24: result = "Multicooker GMCW-840";
                break;
            case 25: result = "Fridge Button";
                break;
            case 26: result = "Multicooker GMC-522";
                break;
            case 27: result = "Sous Vide GSV-165";
                break;
            case 28: result = "Sous Vide GSV-170";
                break;
        }
        return result;
    }
}
