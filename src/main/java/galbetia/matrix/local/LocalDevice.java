package galbetia.matrix.local;

/**
 * A device found on the LAN; identity is the domain pair plus physical id, not address or modes.
 */
public class LocalDevice {
    public static final int PROTOCOL_TCP = 0, PROTOCOL_UDP = 1, PROTOCOL_HTTP = 2;

    /**
     * Byte widths of fields in discovery payloads.
     */
    public static final int SIZE_HEAD = 16,
            SIZE_IP_ADDRESS = 4,
            SIZE_MAIN_DOMAIN = 6,
            SIZE_SUB_DOMAIN = 2,
            SIZE_PADDING = 1,
            SIZE_PHYSICAL_ID = 1,
            SIZE_LAN_MODE = 1,
            SIZE_SECURITY_MODE = 1;

    public static final int SECURITY_NONE = 0,
            SECURITY_STATIC = 1,
            SECURITY_DYNAMIC = 2,
            SECURITY_UNKNOWN = -1;


    public final long mainDomainId, subDomainId;
    public final String physicalDeviceId;
    public final int lanMode, securityMode;
    /**
     * Stays null when built with the deprecated constructor.
     */
    public String ipAddress = null;

    @Deprecated
    public LocalDevice(long mainDomainId, long subDomainId, String physicalDeviceId) {
        this.mainDomainId = mainDomainId;
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
        this.lanMode = 0;
        // The deprecated form carries no modes, so security is reported unknown.
        this.securityMode = SECURITY_UNKNOWN;
    }

    public LocalDevice(String ipAddress, long mainDomainId, long subDomainId, String physicalDeviceId, int lanMode, int securityMode) {
        this.ipAddress = ipAddress;
        this.mainDomainId = mainDomainId;
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
        this.lanMode = lanMode;
        this.securityMode = securityMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalDevice)) return false;

        LocalDevice that = (LocalDevice) o;

        if (mainDomainId != that.mainDomainId) return false;
        if (subDomainId != that.subDomainId) return false;
        // Throws if physicalDeviceId is null; parsed devices always have a non-null string.
        return physicalDeviceId.equals(that.physicalDeviceId);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, matching the fields equals compares.
        int result = (int) (mainDomainId ^ (mainDomainId >>> 32));
        result = 31 * result + (int) (subDomainId ^ (subDomainId >>> 32));
        result = 31 * result + physicalDeviceId.hashCode();
        return result;
    }
}
