/*
 * Stand-in for the two tea makers, written from the app's side of the protocol (the gwtc8500 and
 * gtc8400 command classes) for tests and local runs; not vendor code. An Appliance subclass, so it
 * listens on 127.0.0.1 only.
 *
 * Type 3 (GWTC-8500): strength (UDP cmd 1, one byte 0 light / 1 medium / 2 strong; MQTT "strength"
 * light|medium|strong), recipe (cmd 3 / "recipe") and brew (cmd 2, one byte 1 start / 0 stop; MQTT
 * "brew" start|stop). A started brew runs brewSeconds, then the tea is ready. It reports brew as
 * cmd 2 = 1 / "progress" while brewing and cmd 2 = 0 / "ready" after, and echoes the strength.
 *
 * Type 23 (GTC-8400): recipe (cmd 3), temperature (cmd 4, u16 LE °C / "temp") and time (cmd 5,
 * u32 LE seconds / "time"). A time above 0 starts a brew of that many seconds, 0 stops it. It
 * reports the time left (cmd 5 / "time") when the brew starts and 0 when it ends, and echoes the
 * temperature.
 *
 * One brew second lasts secondMillis (tests shorten it). After a time sync (cmd 0x80, which the app
 * sends once connected) it reports its brew state.
 */
package com.gardaria.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TeaAppliance extends Appliance {
    private static final String[] STRENGTHS = {"light", "medium", "strong"};

    public volatile long secondMillis = 1000;
    public volatile int brewSeconds = 300;
    /** Strength (type 3), temperature and brew time (type 23) last set. */
    public volatile int strength, temperature, time;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tea-timer");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> brew;
    private volatile boolean brewing;
    private boolean mqttSide;

    public TeaAppliance(int type, byte[] mac, byte[] token, byte[] discover, byte[] iamhere) {
        super(type, mac, token, discover, iamhere);
    }

    public boolean isBrewing() {
        return brewing;
    }

    @Override
    protected void onCommand(InetSocketAddress peer, int cmd, byte[] data) {
        super.onCommand(peer, cmd, data);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        mqttSide = false;
        if (cmd == 0x80) {
            report();
        } else if (type == 3 && cmd == 1) {
            strength = b.get();
            push(1, new byte[]{(byte) strength});
        } else if (type == 3 && cmd == 2) {
            setBrewing(b.get() == 1, brewSeconds);
        } else if (type == 23 && cmd == 4) {
            temperature = b.getShort();
            push(4, data);
        } else if (type == 23 && cmd == 5) {
            time = b.getInt();
            setBrewing(time > 0, time);
        }
    }

    @Override
    protected void onControl(String sub, byte[] payload) {
        mqttState.put(sub, payload);
        String text = new String(payload).trim();
        mqttSide = true;
        if (type == 3 && sub.equals("strength")) {
            strength = java.util.Arrays.asList(STRENGTHS).indexOf(text);
            publishState(sub, payload);
        } else if (type == 3 && sub.equals("brew")) {
            setBrewing(text.equals("start"), brewSeconds);
        } else if (type == 23 && sub.equals("temp")) {
            temperature = Integer.parseInt(text);
            publishState(sub, payload);
        } else if (type == 23 && sub.equals("time")) {
            time = Integer.parseInt(text);
            setBrewing(time > 0, time);
        } else {
            publishState(sub, payload);
        }
    }

    private synchronized void setBrewing(boolean on, int seconds) {
        if (brew != null) brew.cancel(false);
        brewing = on;
        brew = on ? timer.schedule(() -> {
            synchronized (this) {
                brewing = false;
                report();
            }
        }, seconds * secondMillis, TimeUnit.MILLISECONDS) : null;
        report();
    }

    /** Reports the brew state on the side the last command came from. */
    private void report() {
        if (type == 3) {
            if (mqttSide) publishState("brew", (brewing ? "progress" : "ready").getBytes());
            else push(2, new byte[]{(byte) (brewing ? 1 : 0)});
        } else {
            int left = brewing ? time : 0;
            if (mqttSide) publishState("time", String.valueOf(left).getBytes());
            else push(5, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(left).array());
        }
    }

    @Override
    public void close() {
        timer.shutdownNow();
        super.close();
    }
}
