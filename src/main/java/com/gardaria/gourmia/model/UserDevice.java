/*
 * Holds one device as an ORMLite row keyed by its MAC address, plus runtime state that is not
 * stored in the table: IP address, pair mode, online and local flags, last Wi-Fi and an MQTT flag.
 * The same object is passed between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor must write and read the fields in exactly the same order and types,
 * and CREATOR links that constructor to the framework. getLastModified converts the stored
 * timestamp to milliseconds and writes the result back into the field, so later parceling and
 * hashing see the converted value.
 */
package com.gardaria.gourmia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Date;

/**
 * UserDevice ORMLite object.
 */
@DatabaseTable(tableName = UserDevice.TABLE_NAME)
public class UserDevice implements Parcelable {

    /**
     * Each column constant is the name ORMLite uses for the matching annotated field below.
     */
    public static final String COLUMN_MAC = "mac";
    public static final String COLUMN_CHIPID = "chipid";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_LAST_MODIFIED = "last_modified";
    public static final String COLUMN_DELETED = "deleted";
    public static final String COLUMN_DEVICE_TYPE = "device_type";
    public static final String COLUMN_DEVICE_VENDOR = "device_vendor";
    public static final String COLUMN_DEVICE_WIFI = "device_wifi";
    public static final String COLUMN_VIRTUAL = "virtual";
    public static final String COLUMN_CUSTOM_DATA = "custom_data";

    public static final String USER_DEVICE_EXTRA = "USER_DEVICE_EXTRA";

    public static final String TABLE_NAME = "UserDevice";

    /**
     * The MAC address is the primary key (id = true), so ORMLite treats objects with the same MAC
     * as the same row when it looks up or updates by id.
     */
    @DatabaseField(columnName = COLUMN_MAC, id = true)
    private String mac;

    @DatabaseField(columnName = COLUMN_CHIPID)
    private String chipId;

    @DatabaseField(columnName = COLUMN_TITLE)
    private String title;

    /**
     * Stored as a raw binary column through DataType.BYTE_ARRAY rather than as a string.
     */
    @DatabaseField(columnName = COLUMN_TOKEN, dataType = DataType.BYTE_ARRAY)
    private byte[] token;

    @DatabaseField(columnName = COLUMN_DEVICE_TYPE)
    private int deviceType;

    @DatabaseField(columnName = COLUMN_DEVICE_VENDOR)
    private String deviceVendor;

    @DatabaseField(columnName = COLUMN_DEVICE_WIFI)
    private String deviceWifi;

    @DatabaseField(columnName = COLUMN_VIRTUAL)
    private boolean isVirtual;

    @DatabaseField(columnName = COLUMN_CUSTOM_DATA)
    private String customData;

    /**
     * The raw timestamp has no fixed unit; getLastModified shows how it is turned into
     * milliseconds.
     */
    @DatabaseField(columnName = COLUMN_LAST_MODIFIED)
    private long lastModified;

    @DatabaseField(columnName = COLUMN_DELETED)
    private boolean deleted;

    // Fields below are not persisted

    private String lastWifi;

    /**
     * This flag is not written to or read from the Parcel, so a copy rebuilt from a Parcel always
     * starts with false.
     */
    private boolean isMqttConnected = false;

    private String ipAddress;

    private boolean inPairMode;

    private boolean isOnline;

    private boolean isLocal;

    /**
     * ORMLite creates rows through this no-argument constructor and then fills the annotated
     * fields from the columns.
     */
    public UserDevice() {
    } // needed by ormlite

    /** Needed for Parcelable/CREATOR logic */
    private UserDevice(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; any change to one side must
        // be made on the other, or every later field is read from the wrong position.
        mac = in.readString();
        chipId = in.readString();
        title = in.readString();

        deviceType = in.readInt();
        // The length is read first so the array can be sized before readByteArray fills it,
        // because readByteArray expects an array of exactly the written length.
        token = new byte[in.readInt()];
        in.readByteArray(token);

        ipAddress = in.readString();
        // Booleans are carried as ints: 1 reads as true and any other value reads as false.
        inPairMode = in.readInt() == 1;
        isOnline = in.readInt() == 1;
        isVirtual = in.readInt() == 1;

        lastModified = in.readLong();
        deleted = in.readInt() == 1;

        deviceVendor = in.readString();
        deviceWifi = in.readString();
        customData = in.readString();
        lastWifi = in.readString();
        isLocal = in.readInt() == 1;
    }

    /**
     * Every other field keeps its Java default, for example title null, lastModified 0 and deleted
     * false.
     */
    public UserDevice(String mac, byte[] token, int deviceType) {
        this.mac = mac;
        this.token = token;
        this.deviceType = deviceType;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getChipId() {
        return chipId;
    }

    public void setChipId(String chipId) {
        this.chipId = chipId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getToken() {
        return token;
    }

    public Date getLastModified() {
        // lastModified may be stored in different units (seconds, millis, micros, nanos),
        // so it is normalized to milliseconds by its digit count
        String castedTimestamp = String.valueOf(lastModified);
        // Only the original digit count is tested, so at most one branch runs. 1500000000 (10
        // digits, seconds) becomes 1500000000000, and 1500000000000000 (16 digits) becomes
        // 1500000000000. A 13-digit millisecond value matches no branch and is kept. Because the
        // field is overwritten, a second call finds 13 digits and leaves the value unchanged.
        if (castedTimestamp.length() == 19) // milliSeconds*1000*1000
            lastModified = lastModified/1000/1000;
        if (castedTimestamp.length() == 16) // milliSeconds*1000
            lastModified = lastModified/1000;
        if (castedTimestamp.length() == 10) // seconds
            lastModified *= 1000;
        return new Date(lastModified);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public boolean isInPairMode() {
        return inPairMode;
    }

    public void setInPairMode(boolean inPairMode) {
        this.inPairMode = inPairMode;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public boolean isLocal() { return isLocal; }

    public void setLocal(boolean local) { isLocal = local; }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Never returns null: a missing vendor reads as the empty string.
     */
    public String getDeviceVendor() {
        return deviceVendor != null ? deviceVendor : "";
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public void setDeviceWifi(String deviceWifi) {
        this.deviceWifi = deviceWifi;
    }

    public String getDeviceWifi() {
        return deviceWifi;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    public void setVirtual(boolean aVirtual) {
        isVirtual = aVirtual;
    }

    /**
     * Stores milliseconds since the epoch, so a value set here needs no conversion in
     * getLastModified; date must be non-null.
     */
    public void setLastModified(Date date) {
        lastModified = date.getTime();
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getCustomData() {
        return customData;
    }

    public void setLastWifi(String lastWifi) {
        this.lastWifi = lastWifi;
    }

    public String getLastWifi() {
        return lastWifi;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parceled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field. token must be
        // non-null, because its length is written before its bytes.
        dest.writeString(mac);
        dest.writeString(chipId);
        dest.writeString(title);

        dest.writeInt(deviceType);
        dest.writeInt(token.length);
        dest.writeByteArray(token);

        dest.writeString(ipAddress);
        dest.writeInt(inPairMode ? 1 : 0);
        dest.writeInt(isOnline ? 1 : 0);
        dest.writeInt(isVirtual ? 1 : 0);

        dest.writeLong(lastModified);
        dest.writeInt(deleted ? 1 : 0);

        dest.writeString(deviceVendor);
        dest.writeString(deviceWifi);
        dest.writeString(customData);
        dest.writeString(lastWifi);
        dest.writeInt(isLocal ? 1 : 0);
    }

    /**
     * Android calls CREATOR to rebuild single objects and arrays from a Parcel, and for a single
     * object it delegates to the private Parcel constructor.
     */
    public static final Creator<UserDevice> CREATOR = new Creator<UserDevice>() {
        @Override
        public UserDevice createFromParcel(Parcel in) {
            return new UserDevice(in);
        }

        @Override
        public UserDevice[] newArray(int size) {
            return new UserDevice[size];
        }
    };

    @Override
    public int hashCode() {
        // mac must be non-null here. The hash combines the identity fields, the token contents and
        // several runtime flags with the usual multiplier of 31. deviceVendor, deviceWifi,
        // customData, lastWifi, isLocal and isMqttConnected do not contribute.
        int result = mac.hashCode();
        result = 31 * result + (chipId != null ? chipId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(token);
        result = 31 * result + deviceType;
        result = 31 * result + (isVirtual ? 1 : 0);
        result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
        result = 31 * result + (inPairMode ? 1 : 0);
        result = 31 * result + (isOnline ? 1 : 0);
        // Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves, which
        // matches Long.hashCode.
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + (deleted ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the token as a list of byte values and the flag that is
        // not parceled.
        return "UserDevice{" +
                "mac='" + mac + '\'' +
                ", chipId='" + chipId + '\'' +
                ", title='" + title + '\'' +
                ", token=" + Arrays.toString(token) +
                ", deviceType=" + deviceType +
                ", deviceVendor='" + deviceVendor + '\'' +
                ", deviceWifi='" + deviceWifi + '\'' +
                ", isVirtual=" + isVirtual +
                ", customData='" + customData + '\'' +
                ", lastModified=" + lastModified +
                ", deleted=" + deleted +
                ", lastWifi='" + lastWifi + '\'' +
                ", isMqttConnected=" + isMqttConnected +
                ", ipAddress='" + ipAddress + '\'' +
                ", inPairMode=" + inPairMode +
                ", isOnline=" + isOnline +
                ", isLocal=" + isLocal +
                '}';
    }
}
