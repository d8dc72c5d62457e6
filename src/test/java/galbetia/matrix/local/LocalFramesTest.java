package galbetia.matrix.local;

import com.gardaria.stubs.MatrixAppliance;

import galbetia.matrix.MatrixError;
import galbetia.matrix.util.Crc16Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The galbetia LAN frames: search replies as AbleFind and AbleLinkingFind take them, and damaged frames. */
@RunWith(RobolectricTestRunner.class)
public class LocalFramesTest {
    private static final String ID = "A1B2C3D4E5F6";

    /** A message as a device sends it: version, id 0, code, option 0, length, CRC-16, content. */
    private static byte[] frame(int version, int code, byte[] content) {
        return ByteBuffer.allocate(8 + content.length).put((byte) version).put((byte) 0).put((byte) code).put((byte) 0)
                .putShort((short) content.length).putShort((short) Crc16Util.getCrc16(content, content.length))
                .put(content).array();
    }

    private static byte[] domains(long main) {
        return ByteBuffer.allocate(8).put(ByteBuffer.allocate(8).putLong(main).array(), 2, 6).putShort((short) 7).array();
    }

    private static byte[] findReply(long main) {
        return ByteBuffer.allocate(16 + ID.length()).put(new byte[]{127, 0, 0, 1}).put(domains(main))
                .put(new byte[]{1, 0, 0, 0}).put(ID.getBytes()).array();
    }

    @Test
    public void searchRepliesOfEitherLayoutAreReadAndOnlyOurDomainKept() throws Exception {
        List<LocalDevice> found = new CopyOnWriteArrayList<>();
        AbleFind find = new AbleFind(0, 0, found::add);
        byte[] v1 = ByteBuffer.allocate(28).put(new byte[]{127, 0, 0, 1}).put("A1B2C3D4E5F60000".getBytes())
                .put(domains(MatrixLocal.domainId)).array();
        find.onReceive(LocalMessage.fromBytes(frame(1, 0x1f, v1)));
        find.onReceive(LocalMessage.fromBytes(frame(5, 0x1f, findReply(MatrixLocal.domainId))));
        find.onReceive(LocalMessage.fromBytes(frame(5, 0x1f, findReply(0))));
        find.onReceive(LocalMessage.fromBytes(frame(5, 0x1f, findReply(MatrixLocal.domainId + 1))));
        find.onReceive(LocalMessage.fromBytes(frame(5, 0x1e, findReply(MatrixLocal.domainId))));

        assertEquals(3, found.size());
        assertEquals("A1B2C3D4E5F60000", found.get(0).physicalDeviceId);
        assertEquals(ID, found.get(1).physicalDeviceId);
        assertEquals("127.0.0.1", found.get(1).ipAddress);
        assertEquals(7, found.get(1).subDomainId);
        assertEquals(1, found.get(1).lanMode);
        assertEquals(0, found.get(2).mainDomainId);
    }

    @Test
    public void damagedFramesAreRefused() {
        byte[] good = frame(5, 0x1f, findReply(MatrixLocal.domainId));
        byte[] badCrc = good.clone();
        badCrc[good.length - 1] ^= 1;
        byte[] cut = java.util.Arrays.copyOf(good, good.length - 1);
        for (byte[] damaged : new byte[][]{new byte[7], cut, badCrc}) {
            try {
                LocalMessage.fromBytes(damaged);
                fail();
            } catch (MatrixError e) {
                assertEquals(MatrixError.INTERNAL_ERROR, e.getErrorCode());
            }
        }
        try {
            SecuritySession.decrypt(ByteBuffer.allocate(4 + good.length).putShort((short) (good.length + 1))
                    .putShort((short) 0).put(good).array(), null);
            fail();
        } catch (MatrixError e) {
            assertEquals(MatrixError.INTERNAL_ERROR, e.getErrorCode());
        } catch (java.security.GeneralSecurityException e) {
            fail();
        }
    }

    @Test
    public void aFrameReadFromAStreamInPiecesIsReadWhole() throws Exception {
        byte[] message = frame(5, 0x1f, findReply(MatrixLocal.domainId));
        byte[] framed = ByteBuffer.allocate(4 + message.length).putShort((short) message.length).putShort((short) 0)
                .put(message).array();
        // as a socket hands it over: a few bytes each read
        FilterInputStream pieces = new FilterInputStream(new ByteArrayInputStream(framed)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        LocalMessage read = new SecuritySession(null).decrypt(pieces);
        List<LocalDevice> found = new CopyOnWriteArrayList<>();
        new AbleFind(0, 0, found::add).onReceive(read);
        assertEquals(ID, found.get(0).physicalDeviceId);
    }

    @Test
    public void linkingSearchReportsADeviceOnlyOnceItsPingSaysItIsOnTheCloud() throws Exception {
        MatrixAppliance appliance = new MatrixAppliance(ID, MatrixLocal.domainId, "HomeNet", "secret-1");
        appliance.start();
        appliance.online = true;
        try {
            List<LocalDevice> linked = new CopyOnWriteArrayList<>();
            AbleLinkingFind find = new AbleLinkingFind(0, 0, linked::add);
            LocalMessage reply = LocalMessage.fromBytes(frame(5, 0x1f, findReply(MatrixLocal.domainId)));

            find.onReceive(reply);
            for (long end = System.currentTimeMillis() + 3000; appliance.pings < 1 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            assertTrue(linked.isEmpty());

            appliance.state = 6;
            find.onReceive(reply);
            for (long end = System.currentTimeMillis() + 3000; linked.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            assertEquals(ID, linked.get(0).physicalDeviceId);

            // An older device's link reply (version 4 and below, code 27) needs no ping.
            find.onReceive(LocalMessage.fromBytes(frame(4, 27, ByteBuffer.allocate(8 + 4).put(domains(0))
                    .put("ab12".getBytes()).array())));
            assertEquals("ab12", linked.get(1).physicalDeviceId);
        } finally {
            appliance.close();
        }
    }
}
