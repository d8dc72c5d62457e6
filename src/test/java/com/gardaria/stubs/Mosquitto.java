package com.gardaria.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** A real MQTT broker for tests: Debian's mosquitto on a free port of 127.0.0.1. */
public class Mosquitto implements AutoCloseable {
    public final String uri;
    private final Process process;
    private final File conf;

    public Mosquitto() throws Exception {
        this(freePort());
    }

    /** A broker on this port, e.g. the one an app was pointed at before the broker was up. */
    public Mosquitto(int port) throws Exception {
        conf = File.createTempFile("mosquitto", ".conf");
        Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        process = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", port), 200);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        uri = "tcp://127.0.0.1:" + port;
    }

    /** A TCP port of 127.0.0.1 that nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
        conf.delete();
    }
}
