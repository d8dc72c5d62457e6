/*
 * Describes a device found on the network, filled field by field or from a RecordStore's Device,
 * and passed between Android components as a Parcelable. Equality and hashing rest only on MAC and
 * device type, while the parcel carries chipId, pairMode and three flags. Getters substitute
 * defaults when a reference is unset: a zeroed token or an empty MAC string.
 */
package com.gardaria.syncleolib.udp.api.discovery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.gardaria.syncleolib.udp.model.DeviceToken;
import com.gardaria.syncleolib.udp.model.DeviceVendor;
import com.gardaria.syncleolib.udp.model.MacAddress;

import java.net.InetSocketAddress;

public class DiscoveredDevice implements Parcelable {

    public DeviceToken token;
    public DeviceVendor vendor;
    public MacAddress macAddress;
    public InetSocketAddress address;
    public int chipId;
    public short deviceType;
    public int pairMode;
    /**
     * Starts true in every constructor except the two-argument one, which can clear it. An
     * unparceled device also gets true here.
     */
    public boolean isShopping = true;

    public boolean isLocal;
    public boolean isOnline;
    public boolean isVirtual;

    public int firmwareMajor;
    public int firmwareMinor;

    public DiscoveredDevice(){}
    /**
     * The cast keeps the low 16 bits, so 70000 becomes 4464, and values from 32768 to 65535 turn
     * negative.
     */
    public DiscoveredDevice(int deviceType){
        this.deviceType = (short)deviceType;
    }

    public DiscoveredDevice(int deviceType, boolean isShopping){
        this.deviceType = (short)deviceType;
        this.isShopping = isShopping;
    }

    /* Builds a DiscoveredDevice from a RecordStore */
    public DiscoveredDevice(RecordStore recordStore){
        // Needs recordStore.device and its info to be non-null. The copy goes through array(), so
        // it holds a fresh 6-byte buffer.
        macAddress = new MacAddress(recordStore.device.info.mac);
        chipId = recordStore.device.info.chip_id;
        deviceType = recordStore.device.info.device_type;
        address = recordStore.device.addr;
        // pairing is a signed byte, so widening it to int keeps the sign: a stored 0xFF becomes
        // -1.
        pairMode = recordStore.device.pairing;
    }

    /**
     * Parcelable serialization and deserialisation.
     * Only chipId, pairMode and the isLocal/isOnline/isVirtual flags are written;
     * token, vendor, macAddress, address, deviceType, isShopping and firmware are not.*/
    protected DiscoveredDevice(Parcel in) {
        // Reads must follow writeToParcel's order exactly. Fields that are not written keep their
        // initial values, so deviceType is 0 and the references are null.
        chipId = in.readInt();
        pairMode = in.readInt();
        isLocal = in.readByte() != 0;
        isOnline = in.readByte() != 0;
        isVirtual = in.readByte() != 0;
    }

    public static final Creator<DiscoveredDevice> CREATOR = new Creator<DiscoveredDevice>() {
        @Override public DiscoveredDevice createFromParcel(Parcel in) {
            return new DiscoveredDevice(in);
        }

        @Override public DiscoveredDevice[] newArray(int size) {
            return new DiscoveredDevice[size];
        }
    };

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chipId);
        dest.writeInt(pairMode);
        dest.writeByte((byte) (isLocal ? 1 : 0));
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeByte((byte) (isVirtual ? 1 : 0));
    }

    /**
     * With no token this returns a new 16-byte array of zeros. Otherwise it hands out the token's
     * own array rather than a copy.
     */
    public byte[] getToken() {
        if(token!=null)
            return token.token;
        return new byte[16];
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public String getMac() {
        if(macAddress!=null)
            return macAddress.asHex();
        return "";
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Joins the two numbers with a dot, so major 1 and minor 4 give "1.4", and unset fields give
     * "0.0".
     */
    public String getFirmware() {
        return firmwareMajor+"."+firmwareMinor;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    /**
     * Ignores chipId, address, token, vendor and the flags, so two instances with the same MAC and
     * type are equal.
     */
    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        DiscoveredDevice that = (DiscoveredDevice)o;

        if(deviceType != that.deviceType) return false;
        return macAddress != null ? macAddress.equals(that.macAddress) : that.macAddress == null;
    }

    /** From the fields equals compares (MAC and type) alone, so equal devices hash alike. */
    @Override public int hashCode() {
        int result = macAddress != null ? macAddress.hashCode() : 0;
        result = 31 * result + deviceType;
        return result;
    }

    public String toString() {
        return "DiscoveredDevice{"
                + "\ntoken=" + token + "\n"
                + "vendor=" + vendor + "\n"
                + "macAddress=" + macAddress + "\n"
                + "address=" + address + "\n"
                + "chipId=" + chipId + "\n"
                + "deviceType=" + deviceType + "\n"
                + "pairMode=" + pairMode + "\n"
                + "isLocal=" + isLocal + "\n"
                + "isOnline=" + isOnline + "\n"
                + "firmware=" + firmwareMajor + "." +  firmwareMinor + "\n"
                + "}";
    }
}
