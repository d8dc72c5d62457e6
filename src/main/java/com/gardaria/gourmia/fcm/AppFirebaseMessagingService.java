/*
 * Turns incoming Firebase data messages into device events and system notifications. A message
 * carrying the five sync keys is handed to DeviceManager. Otherwise the optional hex token picks
 * the matching undeleted UserDevice, the category string picks a branch, and most branches build a
 * notification through notifyUser. Messages whose category is missing or unknown fall back to
 * their notification payload. Every notification is posted under id 1, so a new one replaces
 * whatever this service showed before.
 */
package com.gardaria.gourmia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.gardaria.gourmia.R;
import com.gardaria.gourmia.api.DeviceManager;
import com.gardaria.gourmia.api.DeviceSyncPushReceived;
import com.gardaria.gourmia.api.DeviceType;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.gourmia.ui.main.MainActivity;
import com.gardaria.gourmia.utils.DeviceUtils;
import com.gardaria.syncleolib.utils.ByteUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "SVMessages";

    /**
     * Constant names must equal the category value exactly, since it is parsed with Enum.valueOf.
     * The ordinal also becomes the PendingIntent request code, so reordering the constants changes
     * those codes.
     */
    public enum PushCategory {
        ALARM,
        READY,
        DEVICE_ERROR,
        SHOW_PROGRESS,
        MACHINE_LEARNING,
        DEVICE_LIST_CHANGED,
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        if (data == null) {
            return;
        }

        // All five keys must be present for a message to count as a sync message, and a sync
        // message is never shown to the user.
        if (data.containsKey("source") && data.containsKey("identityPoolId") && data.containsKey("identityId") &&
                data.containsKey("datasetName") && data.containsKey("syncCount")) {
            DeviceManager.getInstance(this).pushSyncDevices(data);
            return;
        }

        // A missing category gives null here, which makes valueOf below throw; the catch then
        // leaves category null.
        String categoryValue = message.getData().get("category");

        Log.i(TAG, "New push message: " + message.toString());

        String tokenValue = message.getData().get("token");
        // The device is kept in a field and reset for every message, so one message never reuses
        // the device of the previous one.
        currentDevice = null;
        if (tokenValue != null) {
            // Tokens are compared by content with Arrays.equals after hex decoding. The first
            // undeleted device with an equal token wins, and no match leaves currentDevice null.
            byte[] token = ByteUtils.hexToBytes(tokenValue);
            List<UserDevice> userDevices = DatabaseHelper.getInstance(this).getUndeletedUserDevices();
            for (UserDevice userDevice : userDevices) {
                if (Arrays.equals(userDevice.getToken(), token)) {
                    currentDevice = userDevice;
                    break;
                }
            }
        }

        PushCategory category = null;
        try {
            category = Enum.valueOf(PushCategory.class, categoryValue);
        } catch (Exception e) {
            Log.e(TAG, "Unknown push message category: " + categoryValue);
            e.printStackTrace();
        }

        if (category != null) {
            // The title falls back from the device's own title to its type name and then to the
            // app name, so a message from an unknown device gets the app name.
            String name = "";
            if (currentDevice != null) {
                if (currentDevice.getTitle() != null && !currentDevice.getTitle().isEmpty()) {
                    name = currentDevice.getTitle();
                } else {
                    name = DeviceUtils.getDeviceNameByType(currentDevice.getDeviceType());
                }
            }

            if (name.isEmpty()) {
                name = getString(R.string.app_name);
            }

            switch (category) {
                case ALARM:
                    // Alarms need a known device: the four listed types get the temperature text,
                    // GPC800 gets the pressure text, and any other type shows nothing.
                    if (currentDevice == null) {
                        return;
                    }

                    if (currentDevice.getDeviceType() == DeviceType.SOUSVIDE_GMC650 ||
                            currentDevice.getDeviceType() == DeviceType.MULTICOOKER_GMC522 ||
                            currentDevice.getDeviceType() == DeviceType.MULTICOOKER_GMCW840 ||
                            currentDevice.getDeviceType() == DeviceType.SOUSVIDE_GSV150) {
                        notifyUser(category, name, getString(R.string.temperature_is_reached), null);
                    } else if (currentDevice.getDeviceType() == DeviceType.PRESSURE_COOKER_GPC800) {
                        notifyUser(category, name, getString(R.string.pressure_is_reached), null);
                    }
                    break;
                case SHOW_PROGRESS:
                    break;
                case DEVICE_ERROR:
                    String error_code = message.getData().get("error_code");
                    // Only a GSV150 device gets an error notification; code "5" shows the
                    // low-water text, and any other code, say "3", shows "Device error: E03".
                    if (error_code == null) {
                        return;
                    }

                    if (currentDevice != null && currentDevice.getDeviceType() == DeviceType.SOUSVIDE_GSV150) {
                        String errorText;
                        switch (error_code) {
                            case "5":
                                errorText = getString(R.string.low_water);
                                break;
                            default:
                                errorText = "Device error: E0" + error_code;
                                break;
                        }
                        notifyUser(category, name, errorText, null);
                    }
                    break;
                case READY:
                    notifyUser(category, name, getString(R.string.push_message_ready), null);
                    break;
                case MACHINE_LEARNING:
                    // The message value is JSON with title, text and action. Its title replaces
                    // the device name, and a parse failure is only printed.
                    String mlMessage = message.getData().get("message");
                    Gson gson = new Gson();
                    try {
                        Message msg = gson.fromJson(mlMessage, Message.class);
                        if (msg != null) {
                            notifyUser(category, msg.title, msg.text, msg.action);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case DEVICE_LIST_CHANGED:
                    // No notification here: the device list is synced again and, once that
                    // finishes, a DeviceSyncPushReceived event is posted on the default EventBus.
                    DeviceManager.getInstance(this).syncDevices().then(synced -> {
                        EventBus.getDefault().post(new DeviceSyncPushReceived());
                        return null;
                    });
                    break;
                default:
                    // Every current constant has its own case, so this runs only for constants
                    // added later.
                    Log.w(TAG, "Unknown push message category: " + category);
                    break;
            }
        } else {
            // Unknown or missing category: show the message's own notification payload, if it has
            // one.
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                notifyUser(notification);
            } else {
                Log.e(TAG, "Notification is empty!");
            }
        }
    }

    private UserDevice currentDevice;

    /**
     * Gson fills these fields by name, so the JSON keys must be title, text and action.
     */
    class Message {
        String title;
        String text;
        String action;
    }

    private void notifyUser(PushCategory category, String title, String msg, String action) {

        Intent intent = new Intent(this, MainActivity.class);
        // These flags start MainActivity in a fresh task, clearing any activities already in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (action != null) {
            intent.setAction(action);
        }

        // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same request code and an
        // equal intent, so each category keeps one live intent; READY, for example, uses code 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, category.ordinal(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Lights flash red 1000 ms on and 300 ms off; the vibration pattern waits 500 ms, vibrates
        // 300 ms and pauses 500 ms; the group is the category name.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default")
                        .setLights(Color.RED, 1000, 300)
                        .setVibrate(new long[]{500, 300, 500})
                        .setSmallIcon(getIcon())
                        .setColor(Color.argb(255, 206, 21, 0))
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setGroup(category.toString())
                        .setSound(soundUri);

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifying with the fixed id 1 replaces any notification this app posted with id 1,
        // whatever its category.
        if (notificationManager != null)
            notificationManager.notify(1, notification);
    }

    private void notifyUser(@Nullable RemoteMessage.Notification notification) {
        if (notification != null) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Request code 1 equals READY's ordinal and this intent has no action, so this
            // notification and a READY notification cancel each other's PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Grouped under the package name rather than under a category.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "default")
                            .setLights(Color.RED, 1000, 300)
                            .setVibrate(new long[]{500, 300, 500})
                            .setSmallIcon(getIcon())
                            .setColor(Color.argb(255, 206, 21, 0))
                            .setContentTitle(notification.getTitle())
                            .setContentText(notification.getBody())
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setGroup(getPackageName())
                            .setSound(soundUri);

            Notification not = notificationBuilder.build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null)
                notificationManager.notify(1, not);
        }
    }

    private int getIcon() {
        return R.drawable.ic_notifications;
    }
}
