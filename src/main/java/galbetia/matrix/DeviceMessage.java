/*
 * Base of the messages exchanged with a device: a command code and its content bytes.
 */
package galbetia.matrix;

public class DeviceMessage {
    public int code;
    protected byte[] content;

    public DeviceMessage(int code, byte[] content) {
        this.code = code;
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
