package galbetia.matrix.local;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Repeatedly broadcasts one message to port 7689 until the timeout or cancel.
 */
class BroadcastTask {
    private final int interval, timeout;
    private LocalMessage localMessage;
    private boolean cancel;

    public BroadcastTask(int time_out, int interval, LocalMessage localMessage) {
        this.interval = interval;
        this.timeout = time_out;
        this.localMessage = localMessage;
    }

    public void execute(final MatrixCallback callback) {
        new Thread() {
            public void run() {
                try {
                    // Time is counted from slept intervals, not the clock, so send time adds
                    // drift; with interval 500 and timeout 2000, four packets go out.
                    long time = 0;
                    DatagramPacket sendPacket = LocalUtils.formatBroadcast(localMessage.toBytes(), 7689);
                    DatagramSocket udpSocket = new DatagramSocket(null);
                    // The do-while always sends at least once, even if cancelled already or
                    // timeout is 0.
                    do {
                        udpSocket.send(sendPacket);
                        Thread.sleep(interval);
                        time += interval;
                    } while (time < timeout && !cancel);
                } catch (IOException | InterruptedException e) {
                    callback.error(new MatrixError(e));
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }
}
