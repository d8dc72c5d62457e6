package galbetia.matrix.local;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Still is discover Broadcast
 * Extra UDP ping before Matrix
 */
public class AbleLinkingFind extends AbleFind {

    public AbleLinkingFind(int time_out, int interval, MatrixReceiver<LocalDevice> receiver) {
        super(time_out, interval, receiver);
    }

    /**
     * Cycles 0 to 11, so each ping uses one of twelve ports starting at 6691, changing per reply.
     */
    private int sequence;
    @Override
    public void onReceive(LocalMessage message) {
        // Old devices (version 4 and below) answer with code 27 and are reported directly; newer
        // ones answer with code 31 and are reported only after a UDP ping.
        if (message.version <= 4 && message.code == 27) {
            LocalDevice device = parseLinkDevice(message);
            if (!AbleFind.isValid(device)) return;
            if (receiver != null) {
                receiver.onReceive(device);
            }
        } else if(message.version > 4 && message.code == 31) {
            final LocalDevice localDevice = parseFindDevice(message.getContent(), message.version);
            if (!AbleFind.isValid(localDevice)) return;
            LocalMessage msg = new LocalMessage(0x03 ,null);
            sequence = sequence>10 ? 0 : sequence + 1;
            MatrixLocal.localDeviceManager().sendDeviceByUdp(localDevice.ipAddress, msg, null,2000, 6689 + 2 + sequence, new MatrixCallback<LocalMessage>() {
                @Override
                public void success(LocalMessage localMessage) {
                    try {
                        byte[] content = localMessage.getContent();
                        ByteBuffer byteBuffer = ByteBuffer.wrap(content);
                        // Reply layout: version, state, pair, 3 domain bytes, then the physical
                        // id; only state is used.
                        byte version = byteBuffer.get();
                        int state = byteBuffer.get()&0xff;
                        byte pair = byteBuffer.get();
                        byte[] mainDomain = LocalUtils.iterateBytes(byteBuffer, 3);
                        String physicalID = new String(LocalUtils.iterateBytes(byteBuffer, byteBuffer.remaining()));
                        // The device is reported only once the ping reply says it is connected to
                        // the cloud; other states and short replies are dropped silently.
                        if (state == PCT_STATE_CONNECT_CLOUD){
                            if (receiver != null) {
                                receiver.onReceive(localDevice);
                            }
                        }
                    } catch (BufferUnderflowException e){

                    }

                }

                @Override
                public void error(MatrixError e) {

                }
            });
        }
    }

    private static final int PCT_STATE_CONNECT_CLOUD = 0x06;

    /**
     * parse LocalMessage to LocalDevice
     */
    private static LocalDevice parseLinkDevice(LocalMessage message) {
        ByteBuffer buffer = ByteBuffer.wrap(message.getContent());
        long mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(buffer, LocalDevice.SIZE_MAIN_DOMAIN));
        long subDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(buffer, LocalDevice.SIZE_SUB_DOMAIN));
        // Version 1 has a fixed 16-byte id; later versions use the rest of the content.
        int length = message.version == 1 ? 16 : buffer.remaining();
        String physicalDeviceId = new String(LocalUtils.iterateBytes(buffer, length));
        return new LocalDevice(mainDomainId, subDomainId, physicalDeviceId);
    }
}
