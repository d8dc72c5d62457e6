package com.gardaria.gourmia.ui.firmware;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.arch.lifecycle.Lifecycle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.FirmwareAppliance;
import com.gardaria.stubs.FirmwareServer;
import com.gardaria.syncleolib.udp.api.discovery.model.DiscoveredDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.gardaria.gourmia.AppScreens.await;
import static com.gardaria.gourmia.AppScreens.freshApp;
import static com.gardaria.gourmia.AppScreens.fromWelcome;
import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.magics;
import static com.gardaria.gourmia.AppScreens.message;
import static com.gardaria.gourmia.AppScreens.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final int TYPE = 9;
    private static final String MAC = "a1b2c3d4e5f6";
    private static final String TITLE = "Kitchen cooker";
    private static final String ARCHIVE = "files/cooker-2.1.zip";
    /** How long a wait may take: up to 15 s. */
    private static final long WAIT = 15000;

    private FirmwareServer server;
    private FirmwareAppliance appliance;
    /** Activities still resumed at the end are paused, so their discovery and sessions stop. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        freshApp();
        server = new FirmwareServer("/firmware/");
        server.start(0);
        Config.INSTANCE.setFirmwareUrl(server.url());

        appliance = new FirmwareAppliance(TYPE, Appliance.unhex(MAC), Appliance.unhex("00112233445566778899aabbccddeeff"),
                magics()[0], magics()[1]);
        Config.INSTANCE.setDiscoveryPort(appliance.start(0));
        store(appliance, TITLE);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            if (((AppCompatActivity) c.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) c.pause();
        }
        appliance.close();
        server.close();
        Config.INSTANCE.setDiscoveryPort(12345);
    }

    /** Version 2.1 in its first two bytes, random content with one erased (0xFF) chunk, the fifth. */
    private static byte[] image(int length) {
        byte[] image = new byte[length];
        new Random(7).nextBytes(image);
        image[0] = 2;
        image[1] = 1;
        Arrays.fill(image, 4 * 1024, 5 * 1024, (byte) 0xFF);
        return image;
    }

    @Test
    public void updateRunsFromMainActivityOfferToSuccessDialog() throws Exception {
        byte[] image = image(10 * 1024 + 300);
        server.put(TYPE, "2.1", ARCHIVE, FirmwareServer.zip("readme.txt", "notes".getBytes(), "cooker.bin", image));

        ActivityController<MainActivity> main = fromWelcome(R.id.action_skip);
        started.add(main);

        AlertDialog offer = awaitDialog(null);
        assertEquals(main.get().getString(R.string.firmware_update_available, TITLE), message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FirmwareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MAC, intent.getStringExtra("DEVICE"));

        main.pause();
        ActivityController<FirmwareActivity> firmware = Robolectric.buildActivity(FirmwareActivity.class, intent).setup();
        started.add(firmware);
        AlertDialog done = awaitDialog(offer);
        assertEquals("Your device was updated, please wait for device reboot", message(done));
        assertEquals(100, ((ProgressBar) firmware.get().findViewById(R.id.pb_progress)).getProgress());
        assertArrayEquals(image, appliance.image);
        assertEquals("the erased chunk is not written", 10, appliance.writes.get());

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(firmware.get().isFinishing());

        // back on the list, the appliance's next handshake reports the new version
        firmware.pause();
        main.resume();
        await("new version reported", () -> {
            DiscoveredDevice device = main.get().getDiscoveredDevices().get(MAC);
            return device != null && device.firmwareMajor == 2 && device.firmwareMinor == 1;
        }, WAIT);
    }

    @Test
    public void corruptArchiveEndsInErrorDialog() throws Exception {
        byte[] archive = FirmwareServer.zip("cooker.bin", image(6 * 1024));
        server.put(TYPE, "2.1", ARCHIVE, Arrays.copyOf(archive, archive.length / 2));

        ActivityController<FirmwareActivity> firmware = openFirmwareScreen();
        AlertDialog error = awaitDialog(null);
        assertEquals("Failed to download firmware", message(error));
        assertEquals(0, appliance.writes.get());

        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(firmware.get().isFinishing());
        firmware.pause();

        // whole image, then the archive cut inside the notes that follow it
        byte[] whole = FirmwareServer.zip("cooker.bin", image(6 * 1024), "notes.txt", new byte[4096]);
        server.put(TYPE, "2.1", ARCHIVE, Arrays.copyOf(whole, whole.length - 2048));
        openFirmwareScreen();
        assertEquals("Failed to download firmware", message(awaitDialog(error)));
        assertEquals(0, appliance.writes.get());
    }

    @Test
    public void deflatedArchiveWhoseSizesFollowTheDataIsUploaded() throws Exception {
        byte[] image = image(6 * 1024);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("cooker.bin")); // deflated: sizes in a data descriptor
            zip.write(image);
        }
        server.put(TYPE, "2.1", ARCHIVE, archive.toByteArray());

        openFirmwareScreen();
        assertEquals("Your device was updated, please wait for device reboot", message(awaitDialog(null)));
        assertArrayEquals(image, appliance.image);
    }

    @Test
    public void failedDeviceCheckEndsInErrorDialog() throws Exception {
        server.put(TYPE, "2.1", ARCHIVE, FirmwareServer.zip("cooker.bin", image(6 * 1024)));
        appliance.badFlash = true;

        openFirmwareScreen();
        assertEquals("Firmware error", message(awaitDialog(null)));
        assertNull(appliance.image);
    }

    @Test
    public void leavingTheScreenAbortsTheUpload() throws Exception {
        server.put(TYPE, "2.1", ARCHIVE, FirmwareServer.zip("cooker.bin", image(300 * 1024)));

        ActivityController<FirmwareActivity> firmware = openFirmwareScreen();
        await("upload started", () -> appliance.writes.get() >= 3, WAIT);
        firmware.pause();
        int written = appliance.writes.get();
        Thread.sleep(600);
        idle();
        assertTrue(appliance.writes.get() <= written + 1);
        assertNull(appliance.image);
    }

    // ---------------------------------------------------------------------------------------------

    /** The screen as MainActivity's offer opens it. */
    private ActivityController<FirmwareActivity> openFirmwareScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmwareActivity.class).putExtra("DEVICE", MAC);
        ActivityController<FirmwareActivity> firmware = Robolectric.buildActivity(FirmwareActivity.class, intent).setup();
        started.add(firmware);
        return firmware;
    }

    /** Waits for a shown AlertDialog other than the given one. */
    private static AlertDialog awaitDialog(Dialog before) throws Exception {
        final AlertDialog[] shown = new AlertDialog[1];
        await("a dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != before && d instanceof AlertDialog && d.isShowing()) shown[0] = (AlertDialog) d;
            return shown[0] != null;
        }, WAIT);
        return shown[0];
    }
}
