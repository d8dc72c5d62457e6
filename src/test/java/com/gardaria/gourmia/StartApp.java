package com.gardaria.gourmia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.gardaria.gourmia.ui.main.WelcomeActivity;
import com.gardaria.stubs.CloudService;
import com.gardaria.stubs.CoffeeAppliance;
import com.gardaria.stubs.FirmwareServer;
import com.gardaria.stubs.Mosquitto;
import com.gardaria.stubs.RecipesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the stand-ins (cloud account, recipes and firmware servers, a coffee
 * machine, a mosquitto broker) on 127.0.0.1 with Config pointed at them, starts the app (GourmiaApplication,
 * then the launcher WelcomeActivity, as the manifest declares them) in Robolectric, prints the visible text of
 * its first screen and writes a PNG of it to target/start-screen.png. Not part of the test run (pom.xml
 * excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Config config = Config.INSTANCE;
        CloudService cloud = new CloudService(config.getGourniaUserPool(), config.getAuthClientId(),
                config.getAuthClientSecret(), config.getGourniaIdentityPool());
        config.setCloudUrl(cloud.url);
        RecipesServer recipes = new RecipesServer();
        recipes.start(0);
        config.setRecipesUrl(recipes.url() + "/recipes");
        config.setImageUploadUrl(recipes.url() + "/images/upload");
        FirmwareServer firmware = new FirmwareServer("/firmware/");
        firmware.start(0);
        config.setFirmwareUrl(firmware.url());
        Mosquitto broker = new Mosquitto();
        config.setMqttBroker(broker.uri);
        CoffeeAppliance coffee = new CoffeeAppliance(4, new byte[]{2, 0, 0, 0, 0, 4}, new byte[16],
                config.getGormiaVendor().magics.discover, config.getGormiaVendor().magics.iamhere);
        config.setDiscoveryPort(coffee.start(0));

        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===\n" + AppScreens.shownTexts(root));

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        coffee.close();
        broker.close();
        firmware.close();
        recipes.stop();
        cloud.close();
    }
}
