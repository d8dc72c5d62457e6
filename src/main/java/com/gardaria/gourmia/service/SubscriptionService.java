/*
 * Android started service that sends push enable and disable commands for the user's devices over
 * an MQTT transport. The static helpers wrap each request in an intent, and onStartCommand turns
 * it into a CmdEnablePush or CmdDisablePush, either for one target or for every undeleted device
 * once the internet check reports a connection. Enable commands wait in mPushes until mIsConnected
 * is set; they are sent in FIFO order when getMqttClient's connect succeeds. A failed push is
 * queued again and triggers a reconnect. A failed connect arms a one-minute alarm that sends
 * ACTION_RECONNECT back to this service.
 */
package com.gardaria.gourmia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.GourmiaApplication;
import com.gardaria.gourmia.api.commands.CmdDisablePush;
import com.gardaria.gourmia.api.commands.CmdEnablePush;
import com.gardaria.gourmia.db.DatabaseHelper;
import com.gardaria.gourmia.model.UserDevice;
import com.gardaria.syncleolib.commands.Command;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class SubscriptionService extends Service {

	/**
	 * Intent actions matched by the switch in onStartCommand.
	 */
	public static final String ACTION_REGISTER_PUSH = ".action.REGISTER_PUSH";
	public static final String ACTION_UNREGISTER_PUSH = ".action.UNREGISTER_PUSH";
    public static final String ACTION_SEND_TEST_MESSAGE = ".action.SEND_TEST_MESSAGE";
    /**
     * EXTRA_TITLE and EXTRA_MESSAGE are only put on intents by sendTestMessage.
     */
    public static final String EXTRA_TITLE = ".action.TITLE";
    public static final String EXTRA_MESSAGE = ".action.MESSAGE";
    public static final String EXTRA_TARGET_ID = ".extra.TARGET_ID";

	public static final String ACTION_RECONNECT = ".action.RECONNECT";

	/**
	 * FIFO of commands waiting for a live connection. It is created in onCreate, filled when a
	 * push cannot be sent, and drained by the connect callback.
	 */
	Queue<Command> mPushes;
	/**
	 * Current network watch set up by getMqttClient. It starts as an empty subscription, so the
	 * first unsubscribe call has something to act on.
	 */
	Subscription mNetworkConnectionSubscription = Subscriptions.empty();
	private MqttTransport mTransport;
	/**
	 * Set by the connect observer: true after onNext, false after onError. It decides whether
	 * sendRegistrationToServer sends now or queues.
	 */
	private boolean mIsConnected;

    /**
     * A null target makes onStartCommand register every undeleted, non-virtual device.
     */
    public static void RegisterAllPushes(Context context) {
        registerPushForDevice(context, null);
    }

    public static void UnregisterAllPushes(Context context) {
        unregisterPushForDevice(context, null);
    }

    /**
     * The target goes into the intent as a String extra, and onStartCommand reads it with
     * getStringExtra.
     */
    public static void registerPushForDevice(Context context, String targetId) {

        // Background services can't be started on Android O+ while no activity is in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !GourmiaApplication.isActivityRunning()) {
            // On Android O and later, the request is dropped rather than queued when no activity
            // is running.
            return;
        }

		Intent intent = new Intent(context, SubscriptionService.class);
		intent.setAction(ACTION_REGISTER_PUSH);
        intent.putExtra(EXTRA_TARGET_ID, targetId);
		context.startService(intent);
	}

	/**
	 * Unlike registration, the target travels as a byte array. onStartCommand reads it with
	 * getByteArrayExtra and turns it into a String with the platform default charset.
	 */
	public static void unregisterPushForDevice(Context context, byte[] targetId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !GourmiaApplication.isActivityRunning()) {
            return;
        }

		Intent intent = new Intent(context, SubscriptionService.class);
		intent.setAction(ACTION_UNREGISTER_PUSH);
        intent.putExtra(EXTRA_TARGET_ID, targetId);
		context.startService(intent);
	}

    public static void sendTestMessage(Context context, String title, String message, byte[] targetId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !GourmiaApplication.isActivityRunning()) {
            return;
        }

        Intent intent = new Intent(context, SubscriptionService.class);
        intent.setAction(SubscriptionService.ACTION_SEND_TEST_MESSAGE);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_TARGET_ID, targetId);
        context.startService(intent);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		mPushes = new LinkedList<>();

		mTransport = getMqttClient();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("SubscriptionService", "onStartCommand");

		if (intent != null && intent.getAction() != null) {

			// Only the register branch uses this value, because the unregister helper stores the
			// same key as a byte array.
			String target = intent.getStringExtra(EXTRA_TARGET_ID);

			switch (intent.getAction()) {

				case ACTION_REGISTER_PUSH: {
                    if (target != null) {
                        Log.d("SubscriptionService", "Enable push for device: " + target);
                        String token = FirebaseInstanceId.getInstance().getToken();
                        sendRegistrationToServer(target, token);
                    }
                    else {
                        Log.d("SubscriptionService", "Enable pushes for all devices");
                        sendAllDeviceRegistrationToServer();
                    }

                }
				break;
				case ACTION_UNREGISTER_PUSH: {
                    byte[] targetId = intent.getByteArrayExtra(EXTRA_TARGET_ID);
                    if (targetId != null) {
                        Log.d("SubscriptionService", "Disable push for device: " + new String(targetId));
                        sendUnregisterFromServer(new String(targetId), FirebaseInstanceId.getInstance().getToken());
                    }
                    else {
                        Log.d("SubscriptionService", "Disable pushes for all devices");
                        sendAllDeviceUnregistrationToServer();
                    }

                }
                break;
                case ACTION_RECONNECT: {
                    // Since mTransport already exists, this reconnects the existing transport and
                    // refreshes the network watch.
                    getMqttClient();
                }
			}
		}

		// START_STICKY lets the system restart the service with a null intent, which the null
		// check above skips.
		return START_STICKY;
	}

    private void sendAllDeviceRegistrationToServer() {
        // rxSubscription is shared with unregister-all, so starting one of the two cancels a
        // pending watch from the other.
        disconnectRx();

        rxSubscription = observeInternet()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isConnected -> {
                    // The lambda runs again on every true emission, so each of these emissions
                    // re-sends registrations for all devices.
                    if (isConnected) {
                        List<UserDevice> undeletedUserDevices = DatabaseHelper.getInstance(SubscriptionService.this).getUndeletedUserDevices();
                        String token = FirebaseInstanceId.getInstance().getToken();

                        for (UserDevice userDevice : undeletedUserDevices) {
                            // Virtual devices are never registered, whereas the unregister loop
                            // sends a disable command for every undeleted device.
                            if (!userDevice.isVirtual()) {
                                sendRegistrationToServer(userDevice.getCustomData(), token);
                            }
                        }
                    }
                });
    }

    private void sendAllDeviceUnregistrationToServer() {
        disconnectRx();

        rxSubscription = observeInternet()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isConnected -> {
                    if (isConnected) {
                        List<UserDevice> undeletedUserDevices = DatabaseHelper.getInstance(SubscriptionService.this).getUndeletedUserDevices();
                        String token = FirebaseInstanceId.getInstance().getToken();

                        for (UserDevice userDevice : undeletedUserDevices) {
                            sendUnregisterFromServer(userDevice.getCustomData(), token);
                        }
                    }
                });
    }

    private void sendRegistrationToServer(String target, String token) {
        final CmdEnablePush command = new CmdEnablePush(target, token);

        // Queue the request until the MQTT connection is up
        if (mIsConnected) {
            registerMessage(command);
        }
        else {
            mPushes.add(command);
        }

    }

    /**
     * The command is pushed at once without checking mIsConnected. On error it joins mPushes, so
     * the next successful connect re-sends it through registerMessage.
     */
    private void sendUnregisterFromServer(String target, String token) {
        CmdDisablePush command = new CmdDisablePush(target, token);
        mTransport.push(command, MqttTransport.TopicType.PUSH).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

                mPushes.add(command);
                mTransport.disconnect();
                getMqttClient();
            }

            @Override
            public void onNext(Boolean opResult) {

            }
        });
    }

	/**
	 * Sends any Command on the PUSH topic. On error it re-queues the command, drops the connection
	 * and reconnects the same transport, which flushes the queue once connected.
	 */
	private void registerMessage(Command command) {
        Log.d("SubscriptionService", "Send push request");
        mTransport.push(command, MqttTransport.TopicType.PUSH).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

                mPushes.add(command);
                mTransport.disconnect();
                getMqttClient();

            }

            @Override
            public void onNext(Boolean opResult) {

            }
        });
    }

	private void scheduleReconnectOnNetwork() {

	}

	/**
	 * Arms a single wake-up alarm that restarts this service with ACTION_RECONNECT one minute
	 * after a failed connect.
	 */
	private void scheduleReconnect() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		Intent intent = new Intent(SubscriptionService.this, SubscriptionService.class);
		intent.setAction(ACTION_RECONNECT);

		// Request code 0 together with FLAG_CANCEL_CURRENT replaces any earlier reconnect intent,
		// so repeated failures leave one pending alarm.
		PendingIntent pendingIntent = PendingIntent.getService(SubscriptionService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Uses the elapsed-realtime clock, so wall-clock changes do not move the alarm. For
		// example, a failure at elapsed 100000 ms fires at 160000 ms.
		long triggerTime = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(1);

		if (alarmManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On Marshmallow and later, the alarm can also fire while the device is in Doze.
				alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
			}
			else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
			}
		}
	}

	/**
	 * Internet watch behind the register-all or unregister-all request currently in progress. It
	 * is cancelled through disconnectRx.
	 */
	private Subscription rxSubscription;

	/**
	 * Builds the transport only when mTransport is null, which is the call from onCreate; later
	 * calls reconnect the existing one. It also replaces the network watch and starts an
	 * asynchronous connect whose callbacks update mIsConnected and the queue.
	 */
	private MqttTransport getMqttClient () {
		final MqttTransport transport;

	    if (mTransport == null) {

	        transport = new MqttTransport(
                    Config.INSTANCE.getMQTT_LOGIN(),
                    Config.INSTANCE.getMQTT_PASSWORD(),
                    "gourmia");
        } else {
	        transport = mTransport;
        }

		// Dropping the previous watch keeps repeated reconnects from stacking subscriptions.
		mNetworkConnectionSubscription.unsubscribe();

        mNetworkConnectionSubscription = observeInternet()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isConnected -> {
                    if (!isConnected) {
                        scheduleReconnectOnNetwork();
                    }
                });

        // The connect callbacks run on the computation scheduler, not on the main thread.
        transport.connect()
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mIsConnected = false;
                        mNetworkConnectionSubscription.unsubscribe();

                        mNetworkConnectionSubscription = observeInternet()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(isConnected -> {
                                    if (!isConnected) {
                                        scheduleReconnectOnNetwork();
                                    } else {
                                        // A reachable network gets a retry through the one-minute
                                        // alarm rather than reconnecting immediately.
                                        scheduleReconnect();
                                    }
                                });

                        return;
                    }

                    @Override
                    public void onNext(Boolean connected) {
                        mIsConnected = true;

                        Log.d("SubscriptionService", "MQTT connect, pushes in queue: " + mPushes.size());



                        // Polls until the queue is empty and sends each command in the order it
                        // was queued.
                        if (mPushes.size() > 0) {
                            while(true) {

                                Command poll = mPushes.poll();
                                
                                if (poll == null) {
                                    break;
                                }

                                registerMessage(poll);
                            }
                        }
                    }
                });

        return transport;
    }

	// ReactiveNetwork's own check (every 2 s, 2 s timeout), on the page Config names.
	private static Observable<Boolean> observeInternet() {
		// port() comes from the parsed URL, so a URL without an explicit port gets its scheme's
		// default, such as 443 for https.
		HttpUrl url = HttpUrl.parse(Config.INSTANCE.getInternetCheckUrl());
		return ReactiveNetwork.observeInternetConnectivity(2000, url.toString(), url.port(), 2000);
	}

	/**
	 * Skips the call when no watch exists or the watch has already ended.
	 */
	private void disconnectRx() {
        if (rxSubscription != null && !rxSubscription.isUnsubscribed()) {
            rxSubscription.unsubscribe();
        }
    }

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}

	@Override
	public void onDestroy() {
		// Stops both internet watches before closing the transport. Anything still in mPushes is
		// lost, since the queue exists only in memory.
		disconnectRx();
		mNetworkConnectionSubscription.unsubscribe();
		mTransport.disconnect();
		super.onDestroy();
	}
}
