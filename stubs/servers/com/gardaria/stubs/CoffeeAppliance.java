/*
 * Stand-in for a coffee machine (type 4 GCMW-4750, 8 GCM-1120, 7 GCM-1108 pour-over) on the local
 * network, for tests and local runs; not vendor code. It is an Appliance (see there for discovery,
 * sessions and the handshake) that acts on what it is sent over UDP, as the app's command classes
 * lay it out:
 *   1 coffee type, 3 strength, 4 cups (one byte each): kept and reported back;
 *   2 process: 1 brews (reports process 1 and ready 0, then after brewMs process 0 and ready), 0 stops;
 *   0x40 schedule (72 bytes, u16 LE index first): kept by index and reported back;
 *   0x41 schedule removal (u16 LE index): dropped and reported back.
 * After the time sync (0x80) that follows a handshake it reports its whole state to that peer:
 * schedules, settings, process, and last the ready flag. Type 7 has no settings or ready commands.
 * Reports go to every session with the same command code and data.
 */
package com.gardaria.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CoffeeAppliance extends Appliance {
    private static final int TYPE = 1, PROCESS = 2, STRENGTH = 3, CUPS = 4, READY = 5, TIME_SYNC = 0x80;
    private static final int SCHEDULE_SET = 0x40, SCHEDULE_REMOVE = 0x41;

    /** Ready flag reported while idle (water and coffee in place). */
    public volatile boolean ready = true;
    /** How long a brew lasts. */
    public volatile long brewMs = 1000;
    /** Schedules by index: their 72-byte records. */
    public final Map<Integer, byte[]> schedules = new ConcurrentSkipListMap<>();

    private volatile int process;
    private ScheduledFuture<?> brewing;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "coffee-appliance");
        t.setDaemon(true);
        return t;
    });

    public CoffeeAppliance(int type, byte[] mac, byte[] token, byte[] discover, byte[] iamhere) {
        super(type, mac, token, discover, iamhere);
        state.put(TYPE, new byte[1]);
        state.put(STRENGTH, new byte[1]);
        state.put(CUPS, new byte[] {2});
    }

    @Override
    protected synchronized void onCommand(InetSocketAddress peer, int cmd, byte[] data) {
        super.onCommand(peer, cmd, data);
        switch (cmd) {
            case TIME_SYNC:
                for (byte[] schedule : schedules.values()) reply(peer, SCHEDULE_SET, schedule);
                if (type != 7) {
                    for (int c : new int[] {TYPE, STRENGTH, CUPS}) reply(peer, c, state.get(c));
                }
                reply(peer, PROCESS, new byte[] {(byte) process});
                if (type != 7) reply(peer, READY, new byte[] {(byte) (ready && process == 0 ? 1 : 0)});
                break;
            case TYPE:
            case STRENGTH:
            case CUPS:
                push(cmd, data);
                break;
            case PROCESS:
                if (data[0] == 1 && process == 0) {
                    setProcess(1);
                    brewing = timer.schedule(() -> {
                        synchronized (this) {
                            setProcess(0);
                        }
                    }, brewMs, TimeUnit.MILLISECONDS);
                } else if (data[0] == 0 && process == 1) {
                    brewing.cancel(false);
                    setProcess(0);
                }
                break;
            case SCHEDULE_SET:
                schedules.put(index(data), data);
                push(cmd, data);
                break;
            case SCHEDULE_REMOVE:
                schedules.remove(index(data));
                push(cmd, data);
                break;
        }
    }

    private void setProcess(int p) {
        process = p;
        push(PROCESS, new byte[] {(byte) p});
        if (type != 7) push(READY, new byte[] {(byte) (ready && p == 0 ? 1 : 0)});
    }

    private static int index(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
    }

    @Override
    public void close() {
        timer.shutdownNow();
        super.close();
    }
}
