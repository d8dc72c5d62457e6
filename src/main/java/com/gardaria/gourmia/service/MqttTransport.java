/*
 * Publishes device commands to an MQTT broker through one Paho asynchronous client per instance.
 * The constructor builds the client and its connect options. connect() returns an Observable that
 * connects when subscribed, and disconnected-buffer options are installed only after a connect
 * succeeds. push() turns a Command into a short JSON payload, publishes it under a base topic
 * built from the serial number, and reports the result on the Android main thread. disconnect()
 * closes the session when it is open.
 */
package com.gardaria.gourmia.service;

import android.util.Log;

import com.gardaria.gourmia.Config;
import com.gardaria.gourmia.api.commands.CmdEnablePush;
import com.gardaria.syncleolib.commands.Command;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Transport for sending push commands via MQTT using the Eclipse Paho client.
 */
public class MqttTransport {

    private static final String TAG = MqttTransport.class.getSimpleName();

    public static final String BROKER_URI = "ssl://mqtt.broker.example:8883";

    /**
     * Paho's setConnectionTimeout takes seconds, so a connect attempt waits up to 5 seconds for
     * the broker.
     */
    private static final int CONNECTION_TIMEOUT = 5; // seconds, as Paho takes it

    private MqttConnectOptions mMqttConnectOptions;
    /**
     * This prefix ends in a slash, so each command topic is appended to it directly.
     */
    private final String mBaseTopic;
    private MqttAsyncClient mMqttClient;
    private final String mUsername;
    private final String mPassword;

    public MqttTransport(String username, String password, String serial_num) {
        // Example: a serial_num of SN1 gives the base topic service/push/SN1/.
        mBaseTopic = "service/push/" + serial_num + "/";
        mUsername = username;
        mPassword = password;
        // A random UUID suffix gives each transport its own client id; under MQTT, a second client
        // with the same id would make the broker drop the first.
        String clientId = "AndroidGrm" + UUID.randomUUID();
        Log.d(TAG, "MQTT clientId = " + clientId);
        try {
            // Persistence is in memory, so in-flight QoS state is lost when the process ends.
            MemoryPersistence persistence = new MemoryPersistence();
            mMqttClient = new MqttAsyncClient(Config.INSTANCE.getMqttBroker(), clientId, persistence);
        } catch (MqttException e) {
            // The exception is only printed, and construction goes on to set the options.
            e.printStackTrace();
        }
        setClientOptions();
    }

    private String getPushTopic() {
        return mBaseTopic;
    }

    private void setClientOptions() {
        mMqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect is off, so after a dropped connection the client stays disconnected
        // until connect() is subscribed again.
        mMqttConnectOptions.setAutomaticReconnect(false);
        mMqttConnectOptions.setConnectionTimeout(CONNECTION_TIMEOUT);
        // With a clean session, the broker keeps no subscriptions or queued messages for this
        // client between connections.
        mMqttConnectOptions.setCleanSession(true);
        mMqttConnectOptions.setUserName(mUsername);
        // mPassword must be non-null, because it is converted to a char array here.
        mMqttConnectOptions.setPassword(mPassword.toCharArray());
    }

    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        // While disconnected, up to 100 publishes are held in memory. Because deleteOldest is
        // false, once 100 are waiting, further publishes fail instead of evicting the oldest.
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(false);
        return disconnectedBufferOptions;
    }

    public Observable<Boolean> connect() {
        Log.i(TAG, "MQTT connect");
        // The Observable is cold: nothing connects until something subscribes, and each
        // subscription repeats the connected check.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                try {
                    // A client that is already connected completes at once with true, so repeated
                    // subscriptions do not start a second connect.
                    if (mMqttClient.isConnected()) {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    } else {
                        // connect is asynchronous. The result comes from this listener, which Paho
                        // calls on its own thread because no scheduler is applied to this
                        // Observable.
                        mMqttClient.connect(mMqttConnectOptions, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.d(TAG, "MQTT connect success");
                                // Buffer options are set only here, so buffering covers only
                                // disconnects that follow a successful connect.
                                mMqttClient.setBufferOpts(getDisconnectedBufferOptions());
                                subscriber.onNext(true);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Log.e(TAG, "MQTT connect failure");
                                exception.printStackTrace();
                                subscriber.onError(exception);
                            }
                        });
                    }
                } catch (MqttException e) {
                    // Failures thrown synchronously by connect end the stream with an error
                    // instead of reaching the listener.
                    subscriber.onError(e);
                    e.printStackTrace();
                }

            }
        });
    }

    public void disconnect() {
        Log.i(TAG, "MQTT disconnect");
        // Does nothing when not connected. Errors are only printed, so callers get no signal that
        // the disconnect failed.
        if (mMqttClient.isConnected()) {
            try {
                mMqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }


    public enum TopicType {PUSH}

    public Observable<Boolean> push(final Command commandRequest, TopicType topicType) {

        final String controlTopic;

        // The topic is chosen when push() is called, not on subscription, so a TopicType with no
        // case here throws straight to the caller.
        switch (topicType) {

            case PUSH:
                controlTopic = getPushTopic();
                break;

            default:
                throw new RuntimeException("TOPIC TYPE NOT DEFINED");
        }

        // Each subscription publishes on a new thread, and subscribers receive the result on the
        // Android main thread.
        return Observable
                .create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        try {

                            MqttMessage message = new MqttMessage();
                            // "register" carries the push service registration, other topics only the target id
                            String payload = commandRequest.getTopic().equals(CmdEnablePush.TOPIC)?"{\"target_id\":\"" + new String(commandRequest.getMqttBytes()) +"\",\"pn_service\":\"fcm\",\"bundle_id\":\"com.gardaria.gourmia\", \"app_version\":\"1\", \"device_token\":\"" + new String(commandRequest.getBytes()) +"\"}":
                                    "{\"target_id\":\"" + new String(commandRequest.getMqttBytes()) +"\"}";
                            // Both the String built from command bytes and these payload bytes use
                            // the platform default charset.
                            message.setPayload(payload.getBytes());
                            // QoS 2 requests exactly-once delivery between client and broker.
                            message.setQos(2);
                            // Example: the base service/push/SN1/ with the command topic X gives
                            // service/push/SN1/X.
                            String topic = controlTopic + commandRequest.getTopic();
                            // publish returns once Paho has accepted the message, not when the
                            // broker acknowledges it, so the true emitted below means queued or
                            // sent. While disconnected, the message goes into the disconnected
                            // buffer if connect() set one up earlier.
                            mMqttClient.publish(topic, message);
                            Log.i(TAG, "Message Published");
                            if (!mMqttClient.isConnected()) {
                                Log.d(TAG, mMqttClient.getBufferedMessageCount() + " messages in buffer.");
                            }
                            subscriber.onNext(true);
                            subscriber.onCompleted();

                        } catch (MqttException e) {
                            Log.e(TAG, "Error Publishing: " + e.getMessage());
                            e.printStackTrace();
                            subscriber.onError(e);
                        }

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread());

    }

    /**
     * Pairs a topic with a raw payload. As a non-static inner class, each instance keeps a
     * reference to its enclosing MqttTransport.
     */
    public class MqttData {
        public String topic;
        public byte[] message;

        public MqttData(String topic, byte[] message) {
            this.topic = topic;
            this.message = message;
        }
    }


}
