package com.gardaria.gourmia.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.gardaria.gourmia.ui.widgets.ColorWheel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.gardaria.gourmia.AppScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app's own views: the color wheel (touch and drawing) and the web image view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A wheel in a parent, measured and laid out at 300 px (ring radius 145, pointer at the top). */
    private static ColorWheel wheel(int... measures) {
        ColorWheel wheel = new ColorWheel(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(wheel);
        for (int size : measures) {
            int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
            wheel.measure(spec, spec);
        }
        wheel.layout(0, 0, 300, 300);
        return wheel;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void aTapAfterADragPicksTheColorUnderTheFinger() {
        ColorWheel wheel = wheel(300);
        final int[] selected = new int[1];
        wheel.setOnColorChangedListener(new ColorWheel.OnColorChangedListener() {
            @Override
            public void onColorSelected(int color) {
                selected[0] = color;
            }

            @Override
            public void onLastColor(int color) {
            }
        });
        // the pointer, taken 6 px right of and below its center, dragged to the left of the ring
        touch(wheel, MotionEvent.ACTION_DOWN, 156, 11);
        touch(wheel, MotionEvent.ACTION_MOVE, 11, 156);
        touch(wheel, MotionEvent.ACTION_UP, 11, 156);
        // a tap on the ring right of the center, where it is red
        touch(wheel, MotionEvent.ACTION_DOWN, 295, 150);
        touch(wheel, MotionEvent.ACTION_UP, 295, 150);
        assertEquals(Integer.toHexString(Color.RED), Integer.toHexString(selected[0]));
    }

    @Test
    public void remeasuredAndReEnabledTheWheelDrawsItsPointerAndFullRing() throws Exception {
        ColorWheel wheel = wheel(400, 300); // the parent measured it larger first
        assertEquals("the pointer", Integer.toHexString(Color.WHITE), Integer.toHexString(draw(wheel).getPixel(150, 5)));

        wheel.setEnabled(false);
        Thread.sleep(1100);
        draw(wheel); // faded to 30 %
        wheel.setEnabled(true);
        Thread.sleep(1100);
        assertEquals("red at full strength", 255, Color.red(draw(wheel).getPixel(295, 150)));
    }

    @Test
    public void anImageUrlSetAgainAfterACancelOrAFailureIsLoaded() throws Exception {
        File png = new File(folder.getRoot(), "dish.png");
        String url = "file://" + png.getAbsolutePath();
        File second = new File(folder.getRoot(), "soup.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", second);
        String secondUrl = "file://" + second.getAbsolutePath();

        // the file isn't there yet: the load fails
        WebImageView failed = new WebImageView(RuntimeEnvironment.getApplication());
        failed.setImageUrl(url, null);
        long t = System.currentTimeMillis();
        await("the load failed", () -> System.currentTimeMillis() - t > 1000);
        assertNull(failed.getDrawable());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        failed.setImageUrl(url, null);
        await("the image shown", () -> failed.getDrawable() != null);

        // a load cancelled by a null URL
        WebImageView cancelled = new WebImageView(RuntimeEnvironment.getApplication());
        cancelled.setImageUrl(secondUrl, null);
        cancelled.setImageUrl(null, null);
        cancelled.setImageUrl(secondUrl, null);
        await("the image shown", () -> cancelled.getDrawable() != null);
    }
}
