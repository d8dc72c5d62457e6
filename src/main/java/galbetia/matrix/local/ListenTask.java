package galbetia.matrix.local;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Listens on UDP port 8689 and passes each parsed message to the listener until timeout or cancel.
 */
class ListenTask {

    private final int timeout_ms, interval_ms;
    private boolean cancel;
    private final MatrixReceiver<LocalMessage> listener;

    public ListenTask(int timeout, final int interval, MatrixReceiver<LocalMessage> listener) {
        this.timeout_ms = timeout;
        this.interval_ms = interval;
        this.listener = listener;
    }

    public void execute(final MatrixCallback<Void> callback) {
        new Thread() {
            public void run() {
                // Datagrams longer than 84 bytes are truncated to 84.
                byte[] buffer = new byte[84];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                DatagramSocket udpSocket = null;
                try {
                    udpSocket = new DatagramSocket(8689);
                    // The receive timeout equals the interval, so the loop wakes to recheck cancel
                    // and the overall timeout.
                    udpSocket.setSoTimeout(interval_ms);
                    long socket_start_time = System.currentTimeMillis();

                    // Non-short-circuit & has the same result here since both sides are plain
                    // booleans.
                    while (System.currentTimeMillis() - socket_start_time < timeout_ms & !cancel) {
                        try {
                            udpSocket.receive(packet);
                            // Copies only the received length, because the shared buffer keeps
                            // bytes from earlier longer packets.
                            byte[] bytes = ByteBuffer.allocate(packet.getLength())
                                    .put(packet.getData(), 0, packet.getLength())
                                    .array();
                            listener.onReceive(LocalMessage.fromBytes(bytes));
                        } catch (SocketTimeoutException e) {
                        } catch (MatrixError error) {
                        } catch (BufferUnderflowException e) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (udpSocket != null) {
                        udpSocket.close();
                    }
                }
                // Ending without cancel, including after a socket error, is reported as a timeout.
                if (cancel) {
                    callback.success(null);
                } else {
                    callback.error(new MatrixError(MatrixError.TIMEOUT, "Listen local message timeout"));
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }
}
