/*
 * Sets up process-wide services when the application process starts: crash reporting, the device
 * SDK (given a push token and values from Config), the local matrix layer, the Wi-Fi helper,
 * preferences, image loading and, on Android O and later, a notification channel. onCreate runs
 * these steps in a fixed order. A static flag is set by activityResumed and cleared by
 * activityPaused, so other code can ask whether an activity is in the foreground.
 */
package com.gardaria.gourmia;

import galbetia.matrix.local.MatrixLocal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.gardaria.gourmia.api.ApplicationSettings;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.utils.Preferences;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.gardaria.syncleosdk.SyncleoSDKConfiguration;
import com.gardaria.wificonnectivitylib.WifiConnectivityApi;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class GourmiaApplication extends MultiDexApplication {

    @Nullable
    List<UserDevice> supportedDevices = null;

    private GourmiaApplication instance = null;

    private static boolean activityRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Crash reporting starts before the other setup steps, so they run with it active. Its
        // core is disabled only when FABRIC_DISABLE is true, and it is false in this build.
        Fabric.with(this, new Crashlytics.Builder().core( new CrashlyticsCore.Builder().disabled(BuildConfig.FABRIC_DISABLE).build()).build());

        // If the token lookup throws, the token stays null and the SDK is configured without one,
        // so startup carries on instead of stopping.
        String pushToken = null;
        try {
            pushToken = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SyncleoSDKConfiguration configuration = new SyncleoSDKConfiguration();
        configuration.appName = Config.INSTANCE.getGourniaVendorName();
        configuration.authClientId = Config.INSTANCE.getAuthClientId();
        configuration.authClientSecret = Config.INSTANCE.getAuthClientSecret();
        configuration.identityPoolId = Config.INSTANCE.getGourniaIdentityPool();
        configuration.userPoolId = Config.INSTANCE.getGourniaUserPool();
        configuration.pushToken = pushToken;

        // configure must run before the line below reads getPhoneId from the same SDK instance.
        SyncleoSDK.getInstance().configure(this, configuration);

        Crashlytics.setString("Build Commit", BuildConfig.GIT_HASH);
        Crashlytics.setString("Device Identifier", SyncleoSDK.getInstance().getPhoneId());

        // Stores the application context and domain id in MatrixLocal's static fields for later
        // local-network work.
        MatrixLocal.init(this, Config.INSTANCE.getMAJOR_DOMAIN_ID());
        WifiConnectivityApi.INSTANCE.initWifiConnectivityApi(this);
        Preferences.Companion.init(this);

        // Every process start sets the temperature flag to false, meaning not Celsius.
        ApplicationSettings.INSTANCE.setTemperatureInC(false);

        initSupportedDevices();
        configureImageLoader();
        initChannels();
    }

    private void initSupportedDevices() {
        // Only an empty list is created here; nothing in this class fills it.
        supportedDevices = new ArrayList<>();
    }

    private void configureImageLoader() {
        // Default options for each image load: the view is reset before loading, images are cached
        // in memory and on disk, and they fade in over 100 ms.
        DisplayImageOptions defaultOptions =
                new DisplayImageOptions.Builder()
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .displayer(new FadeInBitmapDisplayer(100, true, false, false))
                        .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // The image loader singleton has to be initialised like this before it can display images.
        ImageLoader.getInstance().init(config);
    }

    private void initChannels() {
        // Notification channels exist only from API 26 (O); on older versions this method returns
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has the id "default", uses the app name as its visible label, and gets
        // default importance.
        NotificationChannel channel = new NotificationChannel("default",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT);

        if(notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static final String TAG = "GourmiaApplication";

    /**
     * Returns false until some activity calls activityResumed, and after that it reflects only the
     * most recent resume or pause call.
     */
    public static boolean isActivityRunning() {
        return activityRunning;
    }

    public static void activityResumed() {
        activityRunning = true;
    }

    public static void activityPaused() {
        activityRunning = false;
    }
}
