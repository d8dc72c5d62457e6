/*
 * LAN operations on galbetia devices: the device search, and one UDP request/reply exchange with a
 * device.
 */
package galbetia.matrix.local;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalDeviceManager {
    /**
     * Length of a search and the time between its broadcasts, in milliseconds.
     */
    private static final int FIND_TIMEOUT = 2000, FIND_INTERVAL = 500;

    /**
     * Searches the LAN for the whole FIND_TIMEOUT and then reports every distinct device that
     * answered, also an empty list. Only a failed broadcast is reported as an error.
     */
    public void findDevice(final MatrixCallback<List<LocalDevice>> callback) {
        final List<LocalDevice> devices = new ArrayList<>();
        final AbleFind find = new AbleFind(FIND_TIMEOUT, FIND_INTERVAL, new MatrixReceiver<LocalDevice>() {
            @Override
            public void onReceive(LocalDevice device) {
                if (!devices.contains(device)) {
                    devices.add(device);
                }
            }
        });
        // The listen and broadcast threads share this callback; the first result is passed on and
        // later ones are dropped.
        find.execute(new MatrixCallback<Void>() {
            private boolean done;

            @Override
            public synchronized void success(Void result) {
                finish(null);
            }

            @Override
            public synchronized void error(MatrixError error) {
                // The listener always ends with a timeout, which is the normal end of a search.
                if (error.getErrorCode() != MatrixError.TIMEOUT) {
                    find.cancel();
                    finish(error);
                } else {
                    finish(null);
                }
            }

            private void finish(MatrixError error) {
                if (done) return;
                done = true;
                if (error == null) {
                    callback.success(devices);
                } else {
                    callback.error(error);
                }
            }
        });
    }

    /**
     * Sends msg to ip:port in a SecuritySession frame (AES with key, plain when key is null) on a
     * new thread and passes on the first reply that comes back to the sending socket within
     * timeout_ms.
     */
    void sendDeviceByUdp(final String ip, final LocalMessage msg, final String key, final int timeout_ms,
                         final int port, final MatrixCallback<LocalMessage> callback) {
        new Thread() {
            public void run() {
                SecuritySession session = new SecuritySession(key);
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(timeout_ms);
                    byte[] data = session.encrypt(msg);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
                    DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                    socket.receive(reply);
                    callback.success(session.decrypt(Arrays.copyOf(reply.getData(), reply.getLength())));
                } catch (SocketTimeoutException e) {
                    callback.error(new MatrixError(MatrixError.TIMEOUT, "No reply from device"));
                } catch (MatrixError e) {
                    callback.error(e);
                } catch (IOException | GeneralSecurityException e) {
                    callback.error(new MatrixError(e));
                }
            }
        }.start();
    }
}
