package com.gardaria.gourmia.ui.main.devices.cooker;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.gardaria.gourmia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static com.gardaria.gourmia.AppScreens.awaitFrames;
import static org.junit.Assert.assertEquals;

/** The GTA-2800's camera: the dialog asks the fryer for frames over UDP and shows the JPEG. */
@RunWith(RobolectricTestRunner.class)
public class CookerCameraTest {

    @Test
    public void showsTheFramesTheFryerStreamsUntilClosed() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, x * 0x060000 + y * 0x000800);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);

        try (CookerScreens s = CookerScreens.start(12)) {
            s.appliance.jpeg = jpeg.toByteArray();
            s.appliance.chunk = 200;
            CookerManualFragment manual = s.openRow(CookerManualFragment.class);
            s.menu(R.id.action_camera);

            CookerCameraDialog camera = (CookerCameraDialog) manual.getChildFragmentManager().findFragmentByTag("CookerCameraDialog");
            ImageView view = camera.getDialog().findViewById(R.id.iv_camera);
            awaitFrames("frame", () -> view.getDrawable() != null);
            Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(40, frame.getWidth());
            assertEquals(30, frame.getHeight());
            assertEquals(1, s.appliance.state.get(0x60)[0]);

            Toolbar toolbar = camera.getDialog().findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof ImageButton) child.performClick(); // the close button
            }
            awaitFrames("capture off", () -> s.appliance.state.get(0x60)[0] == 0);
        }
    }
}
