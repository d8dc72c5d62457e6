/*
 * Collects static helpers for devices: a fixed list of device types offered for discovery, a
 * random twelve-digit hex MAC-style address, a random 16-byte token, and three lookups that turn a
 * DeviceType integer into an image resource id, a short model label or a longer display name. The
 * three lookups switch over the same sixteen constants, and each falls back to a default for any
 * other value. Supporting a new type therefore means adding a case to each of them and, if it
 * should appear in discovery, an entry in the list. No method depends on another or on call order.
 */
package com.gardaria.gourmia.utils;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceType;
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
        // A new list is built on every call, so a caller can change it without affecting later
        // results.
        List<DiscoveredDevice> devices = new ArrayList<>();

        // The list holds twelve types in this order, and the boolean for each is passed as given
        // to DiscoveredDevice. MULTICOOKER700, SOUSVIDE900, TEAMAKER8400 and FRIDGE_BUTTON are
        // handled by the lookups below but are not listed here.
        devices.add(new DiscoveredDevice(DeviceType.TEAMAKER_GWTC8500, false));
        devices.add(new DiscoveredDevice(DeviceType.COFFEEMAKER_GCMW4750, true));
        devices.add(new DiscoveredDevice(DeviceType.COFFEEMAKER_GCM1108, false));
        devices.add(new DiscoveredDevice(DeviceType.COFFEEMAKER_GCM1120, false));
        devices.add(new DiscoveredDevice(DeviceType.SOUSVIDE_GSV150, true));
        devices.add(new DiscoveredDevice(DeviceType.PRESSURE_COOKER_GPC800, false));
        devices.add(new DiscoveredDevice(DeviceType.AIR_FRY_GTA_2800, true));
        devices.add(new DiscoveredDevice(DeviceType.SOUSVIDE_GMC650, false));
        devices.add(new DiscoveredDevice(DeviceType.MULTICOOKER_GMC522, false));
        devices.add(new DiscoveredDevice(DeviceType.MULTICOOKER_GMCW840, false));
        devices.add(new DiscoveredDevice(DeviceType.SOUSVIDE_GSV165, false));
        devices.add(new DiscoveredDevice(DeviceType.SOUSVIDE_GSV170, false));

        return devices;
    }

    /**
     * Method returns random mac address as hex string without separators.
     *
     * @return mac address of device
     */
    public static String randomMacAddress(){

        Random rand = new Random();
        // Six bytes, one per MAC octet, all filled at random.
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        // 254 is binary 11111110, so only bit 0 can change: 0x37 becomes 0x36, and 0x36 stays as
        // it is.
        macAddr[0] = (byte)(macAddr[0] & (byte)254);  //clearing lowest bit of first byte to make it unicast

        StringBuilder sb = new StringBuilder(18);
        // Bytes are appended in array order, so macAddr[0], with its bit cleared, becomes the
        // first two hex digits.
        for (byte b : macAddr) {
            // Formatter renders a negative byte as unsigned, so every octet gives exactly two
            // lowercase digits: -1 gives ff and 10 gives 0a, twelve characters in all.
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

        // Sixteen bytes from SecureRandom, returned raw rather than hex-encoded as
        // randomMacAddress does.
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

        // This broken-image fallback is returned for any type without a case, such as an unknown
        // constant.
        int image = R.drawable.ic_image_broken_black_24dp;

        // Each case maps one type constant to one drawable; without its break, the following case
        // would overwrite the image.
        switch (type) {
            case DeviceType.MULTICOOKER700: image = R.drawable.gmc700;
                break;
            case DeviceType.SOUSVIDE900: image = R.drawable.gsv900;
                break;
            case DeviceType.TEAMAKER_GWTC8500: image = R.drawable.gwtc8500;
                break;
            case DeviceType.COFFEEMAKER_GCMW4750: image = R.drawable.gwc4750;
                break;
            case DeviceType.COFFEEMAKER_GCM1108: image = R.drawable.gcm1108;
                break;
            case DeviceType.COFFEEMAKER_GCM1120: image = R.drawable.gcm1120;
                break;
            case DeviceType.SOUSVIDE_GSV150: image = R.drawable.gsv150;
                break;
            case DeviceType.PRESSURE_COOKER_GPC800: image = R.drawable.gpc800;
                break;
            case DeviceType.AIR_FRY_GTA_2800: image = R.drawable.gta2800;
                break;
            case DeviceType.SOUSVIDE_GMC650: image = R.drawable.gmc650;
                break;
            case DeviceType.TEAMAKER8400: image = R.drawable.gtc8400;
                break;
            case DeviceType.MULTICOOKER_GMCW840: image = R.drawable.gmcw840;
                break;
            case DeviceType.FRIDGE_BUTTON: image = R.drawable.fridge;
                break;
            case DeviceType.MULTICOOKER_GMC522: image = R.drawable.gmc522;
                break;
            case DeviceType.SOUSVIDE_GSV165: image = R.drawable.gsv165;
                break;
            case DeviceType.SOUSVIDE_GSV170: image = R.drawable.gsv170;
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

        // A generic fallback is returned for any type without a case.
        String result = "Device";

        // This switch covers the same sixteen type constants as the image lookup.
        switch (type) {
            case DeviceType.MULTICOOKER700: result = "GMC-700";
                break;
            case DeviceType.SOUSVIDE900: result = "GSV-900";
                break;
            case DeviceType.TEAMAKER_GWTC8500: result = "GWTC-8500";
                break;
            case DeviceType.COFFEEMAKER_GCMW4750: result = "GCMW-4750";
                break;
            case DeviceType.COFFEEMAKER_GCM1108: result = "GCM-1108";
                break;
            case DeviceType.COFFEEMAKER_GCM1120: result = "GCM-1120";
                break;
            case DeviceType.SOUSVIDE_GSV150: result = "GSV-150";
                break;
            case DeviceType.PRESSURE_COOKER_GPC800: result = "GPC-800";
                break;
            case DeviceType.AIR_FRY_GTA_2800: result = "GTA-2800";
                break;
            case DeviceType.SOUSVIDE_GMC650: result = "GMC-650";
                break;
            case DeviceType.TEAMAKER8400: result = "GTC-8400";
                break;
            case DeviceType.MULTICOOKER_GMCW840: result = "GMCW-840";
                break;
            // Here the model label equals the display name returned by the next method.
            case DeviceType.FRIDGE_BUTTON: result = "Fridge Button";
                break;
            case DeviceType.MULTICOOKER_GMC522: result = "GMC-522";
                break;
            case DeviceType.SOUSVIDE_GSV165: result = "GSV-165";
                break;
            case DeviceType.SOUSVIDE_GSV170: result = "GSV-170";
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

        // This is the same fallback as the model lookup, so an unknown type shows Device in both
        // places.
        String result = "Device";

        switch (type) {
            // Except for FRIDGE_BUTTON, each name is a category word followed by exactly the label
            // getDeviceModelByType returns for that type, so a change to a label should be made
            // here as well.
            case DeviceType.MULTICOOKER700: result = "Multifunctional cooker GMC-700";
                break;
            case DeviceType.SOUSVIDE900: result = "Sous Vide GSV-900";
                break;
            case DeviceType.TEAMAKER_GWTC8500: result = "Tea maker GWTC-8500";
                break;
            case DeviceType.COFFEEMAKER_GCMW4750: result = "Coffee maker GCMW-4750";
                break;
            case DeviceType.COFFEEMAKER_GCM1108: result = "Coffee maker GCM-1108";
                break;
            case DeviceType.COFFEEMAKER_GCM1120: result = "Coffee maker GCM-1120";
                break;
            case DeviceType.SOUSVIDE_GSV150: result = "Sous Vide GSV-150";
                break;
            case DeviceType.PRESSURE_COOKER_GPC800: result = "Pressure Cooker GPC-800";
                break;
            case DeviceType.AIR_FRY_GTA_2800: result = "Air Fryer GTA-2800";
                break;
            case DeviceType.SOUSVIDE_GMC650: result = "Sous Vide GMC-650";
                break;
            case DeviceType.TEAMAKER8400: result = "Tea maker GTC-8400";
                break;
            case DeviceType.MULTICOOKER_GMCW840: result = "Multicooker GMCW-840";
                break;
            case DeviceType.FRIDGE_BUTTON: result = "Fridge Button";
                break;
            case DeviceType.MULTICOOKER_GMC522: result = "Multicooker GMC-522";
                break;
            case DeviceType.SOUSVIDE_GSV165: result = "Sous Vide GSV-165";
                break;
            case DeviceType.SOUSVIDE_GSV170: result = "Sous Vide GSV-170";
                break;
        }
        return result;
    }
}
