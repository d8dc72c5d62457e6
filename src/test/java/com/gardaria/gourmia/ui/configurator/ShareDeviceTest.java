package com.gardaria.gourmia.ui.configurator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.gardaria.gourmia.R;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.configurator.dialog.ShareDeviceFragment;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.ui.main.QrScannerActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.gardaria.gourmia.AppScreens.idle;
import static com.gardaria.gourmia.AppScreens.openSettings;
import static com.gardaria.gourmia.AppScreens.sheet;
import static com.gardaria.gourmia.ui.configurator.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: settings' share shows the device as a QR link; "Scan QR" on "Add device" imports it. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceTest {

    @Before
    public void setUp() throws Exception {
        freshApp();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    /** "Scan QR" from the toolbar menu, and the scanner's answer: text, or null when cancelled. */
    private static void scan(ConfiguratorActivity add, String text) {
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_qr_scan, 0);
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        Intent result = text == null ? null : new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(add).receiveResult(started.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }

    private static String decode(Bitmap qr) throws Exception {
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }

    @Test
    public void deviceSharedAsQrIsImportedOnAnotherPhone() throws Exception {
        storePaired("Kitchen coffee");

        ActivityController<MainActivity> main = home();
        Fragment settings = openSettings(main.get());
        sheet(main.get(), "Kitchen coffee", R.id.action_share_device);
        ShareDeviceFragment share = shown(settings.getChildFragmentManager(), ShareDeviceFragment.class);
        Bitmap qr = ((BitmapDrawable) ((ImageView) share.getView().findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        String link = decode(qr);
        assertEquals("gourmia://device-share/Gourmia/4/" + MAC + "?token=00112233445566778899aabbccddeeff", link);

        // Another phone: nothing paired; its "Add device" from the settings screen scans the code.
        DatabaseHelper.getInstance(main.get()).removeUserDevices();
        share.dismiss();
        settings.getView().findViewById(R.id.action_add_device).performClick();
        ConfiguratorActivity add = next(main, ConfiguratorActivity.class).get();
        scan(add, link);

        UserDevice imported = DatabaseHelper.getInstance(add).getUserDevice(MAC);
        assertEquals(4, imported.getDeviceType());
        assertArrayEquals(TOKEN, imported.getToken());
        assertEquals("Gourmia", imported.getDeviceVendor());
        assertEquals("GCMW-4750", imported.getTitle());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
    }

    @Test
    public void onlyACompleteDeviceShareLinkIsImported() throws Exception {
        ConfiguratorActivity add = addDevice().get();
        String token = "?token=00112233445566778899aabbccddeeff";
        for (String refused : new String[]{null, "just text", "gourmia://device-share/gourmia/4/" + MAC,
                "gourmia://device-share/gourmia/four/" + MAC + token, "gourmia://other/gourmia/4/" + MAC + token,
                "gourmia://device-share/gourmia/" + MAC + token}) {
            scan(add, refused);
            assertNull(refused, DatabaseHelper.getInstance(add).getUserDevice(MAC));
            assertFalse(refused, add.isFinishing());
        }

        scan(add, "https://device-share/gourmia/12/" + MAC + token);
        UserDevice imported = DatabaseHelper.getInstance(add).getUserDevice(MAC);
        assertEquals(12, imported.getDeviceType());
        assertEquals("Gourmia", imported.getDeviceVendor());
        assertTrue(add.isFinishing());
    }
}
