/*
 * Stand-in for a Wi-Fi cooker on the local network (types 10, 21, 24, 26, 12, 9, 27, 28), written
 * from the app's side of the protocol for tests; not vendor code. It is an Appliance (UDP on
 * 127.0.0.1 only) that cooks with what it is sent and reports its state back as command frames,
 * codes as the app's command classes have them: 1 mode, 2 set temperature, 3 time left, 4 recipe,
 * 5 alarm, 6 cooling, 0xFF current temperature (GSV-150).
 *
 * Program cookers (10, 21, 24, 26, 12) start on a mode other than 0 with the time and temperature
 * sent before it; sous-vide sticks (9, 27, 28) start on a time above 0. On start the time left is
 * reported as -1 (reaching pressure or temperature); after heatUpMs the temperature is reached:
 * the alarm is raised (not on the GTA-2800, which has none), the GSV-150 reports its current
 * temperature, and the time left is reported and counted down; at 0 the cooker goes idle. Mode 0
 * (time 0 on a stick) stops it. Recipe, alarm and cooling commands are kept and reported back;
 * {@link #cookRecipe} starts a recipe as the appliance's own panel or another phone would.
 *
 * Camera (type 12): capture command 0x60 with 1 streams {@link #jpeg} to that peer every 200 ms as
 * AUX frames of at most {@link #chunk} bytes, each u32 LE total size | u32 LE offset | bytes; 0
 * stops it.
 */
package com.gardaria.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CookerAppliance extends Appliance {
    public volatile long heatUpMs = 300;
    public volatile byte[] jpeg = new byte[0];
    public volatile int chunk = 256;

    public volatile int mode, alarm, cool;
    /** Time set (seconds) and the set temperature as the type sends it. */
    public volatile int timeSet;
    public volatile byte[] temperature;
    /** -1 while heating, then seconds left; 0 idle. */
    public volatile int timeLeft;

    private long startedAt, countdownAt;
    private volatile InetSocketAddress camera;
    private Thread ticker;

    public CookerAppliance(int type, byte[] mac, byte[] token, byte[] discover, byte[] iamhere) {
        super(type, mac, token, discover, iamhere);
    }

    private boolean stick() {
        return type == 9 || type == 27 || type == 28;
    }

    @Override
    public int start(int port) throws IOException {
        int p = super.start(port);
        ticker = new Thread(this::tickLoop, "cooker-" + type);
        ticker.setDaemon(true);
        ticker.start();
        return p;
    }

    @Override
    public void close() {
        if (ticker != null) ticker.interrupt();
        super.close();
    }

    @Override
    protected synchronized void onCommand(InetSocketAddress peer, int cmd, byte[] data) {
        super.onCommand(peer, cmd, data);
        switch (cmd) {
            case 1:
                if (stick()) break;
                if (data[0] != 0) {
                    mode = data[0];
                    begin();
                } else {
                    finish();
                }
                break;
            case 2:
                temperature = data;
                push(2, data);
                break;
            case 3:
                timeSet = le(data).getInt();
                if (!stick()) {
                    push(3, data);
                } else if (timeSet > 0) {
                    begin();
                } else {
                    finish();
                }
                break;
            case 4:
                push(4, data);
                break;
            case 5:
                alarm = data[0];
                push(5, new byte[]{(byte) alarm});
                break;
            case 6:
                cool = data[0];
                push(6, new byte[]{(byte) cool});
                break;
            case 0x60:
                camera = type == 12 && data[0] == 1 ? peer : null;
                break;
        }
    }

    /** Starts cooking a recipe (type 12: recipe id << 4 | step) with this mode and time. */
    public synchronized void cookRecipe(int recipe, int mode, int seconds) {
        push(4, le(4).putInt(recipe).array());
        this.mode = mode;
        timeSet = seconds;
        begin();
    }

    private void begin() {
        if (!stick()) push(1, new byte[]{(byte) mode});
        if (type == 9) push(0xFF, le(4).putFloat(20f).array());
        timeLeft = -1;
        push(3, le(4).putInt(-1).array());
        startedAt = System.currentTimeMillis();
        countdownAt = 0;
    }

    private void finish() {
        mode = 0;
        timeLeft = 0;
        startedAt = 0;
        if (!stick()) push(1, new byte[]{0});
        push(3, le(4).putInt(0).array());
    }

    private synchronized void tick() {
        long now = System.currentTimeMillis();
        if (startedAt != 0 && timeLeft == -1 && now - startedAt >= heatUpMs) {
            if (type != 12) {
                alarm = 1;
                push(5, new byte[]{1});
            }
            if (type == 9 && temperature != null) push(0xFF, temperature);
            timeLeft = timeSet;
            countdownAt = now;
            push(3, le(4).putInt(timeLeft).array());
        } else if (countdownAt != 0 && now - countdownAt >= 1000) {
            countdownAt += 1000;
            if (--timeLeft <= 0) finish();
        }
    }

    private void tickLoop() {
        long lastFrame = 0;
        while (!Thread.currentThread().isInterrupted()) {
            tick();
            InetSocketAddress peer = camera;
            if (peer != null && System.currentTimeMillis() - lastFrame >= 200) {
                lastFrame = System.currentTimeMillis();
                byte[] image = jpeg;
                try {
                    for (int offset = 0; offset < image.length; offset += chunk) {
                        byte[] part = Arrays.copyOfRange(image, offset, Math.min(image.length, offset + chunk));
                        aux(peer, le(8 + part.length).putInt(image.length).putInt(offset).put(part).array());
                    }
                } catch (IOException ignored) {
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
