package galbetia.matrix.local;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Discovery pairs a UDP broadcast with a listener, and forwards each parsed, domain-matching
 * device to the receiver.
 */
public class AbleFind implements MatrixReceiver<LocalMessage> {

    private final ListenTask listenTask;

    /**
     * Broadcast payload: MainDomain(48) + Padding(16)
     */
    private final BroadcastTask broadcastTask;
    protected final MatrixReceiver<LocalDevice> receiver;


    public AbleFind(int time_out, int interval, MatrixReceiver<LocalDevice> receiver) {
        // This object is the listener, so every received local message comes back through
        // onReceive.
        this.listenTask = new ListenTask(time_out, interval, this);

        // The domain id sits in the upper 48 bits of an 8-byte big-endian long, leaving the low 2
        // bytes zero.
        byte[] header = ByteBuffer.allocate(8).putLong(MatrixLocal.domainId << 16).array();
        LocalMessage localMessage = new LocalMessage(0x1e, header);
        this.broadcastTask = new BroadcastTask(time_out, interval, localMessage);
        this.receiver = receiver;
    }

    /**
     * uint32_t ipAddress
     * version 1: byte[16] physicalDeviceId String, uint48_t mainDomain, uint16_t subDomain
     * otherwise: uint48_t mainDomain, uint16_t subDomain,
     * (version above 4: uint8_t lanMode, uint8_t securityMode, uint16_t padding),
     * byte[n] physicalDeviceId String
     * @throws java.nio.BufferUnderflowException if the content is too short
     */
    static LocalDevice parseFindDevice(byte[] content, byte version) {
        // Fields are read in order from the start, so each branch below must consume bytes exactly
        // as the layout above lists them.
        ByteBuffer head = ByteBuffer.wrap(content);
        byte[] ip = LocalUtils.iterateBytes(head, LocalDevice.SIZE_IP_ADDRESS);
        String strAddress;
        try {
            strAddress = InetAddress.getByAddress(ip).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            strAddress = "";
        }
        byte lanMode, securityMode;
        lanMode = 0;
        // Defaults stay at lan mode 0 and unknown security unless version is above 4.
        securityMode = -1;
        byte[] mainByte,subByte;
        String pid;
        if (version == 1){
            pid = new String(LocalUtils.iterateBytes(head, 16));
            mainByte = LocalUtils.iterateBytes(head, 6);
            subByte = LocalUtils.iterateBytes(head, 2);
        } else {
            mainByte = LocalUtils.iterateBytes(head, 6);
            subByte = LocalUtils.iterateBytes(head, 2);
            if (version > 4) {
                lanMode = head.get();
                securityMode = head.get();
                // Two padding bytes are skipped so the physical id starts at the right offset.
                head.get();
                head.get();
            }
            // The physical id takes every remaining byte, so trailing data becomes part of it.
            pid = new String(LocalUtils.iterateBytes(head, head.remaining()));
        }
        long mainDomainId = LocalUtils.parseLong(mainByte);
        long subDomainId = LocalUtils.parseLong(subByte);
        return new LocalDevice(strAddress, mainDomainId, subDomainId, pid, lanMode, securityMode);
    }

    /**
     * Accepts devices without a main domain (0) or with the local one.
     */
    static boolean isValid(LocalDevice device) {
        return device.mainDomainId == 0 || device.mainDomainId == MatrixLocal.domainId;
    }

    public void execute(final MatrixCallback<Void> callback) {
        // Both tasks start their own threads and share one callback, so it may be called by each.
        listenTask.execute(callback);
        broadcastTask.execute(callback);
    }

    @Override
    public void onReceive(LocalMessage message) {
        // Only code 31 replies are parsed; everything else is dropped.
        if (message.code != 31) return;
        LocalDevice device = parseFindDevice(message.getContent(), message.version);
        if (!AbleFind.isValid(device)) return;
        if (receiver != null) {
            receiver.onReceive(device);
        }
    }

    public void cancel() {
        listenTask.cancel();
        broadcastTask.cancel();
    }
}
