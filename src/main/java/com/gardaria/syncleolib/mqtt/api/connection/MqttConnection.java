package com.gardaria.syncleolib.mqtt.api.connection;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection to the vendor's device broker through the Eclipse Paho async client. The broker is
 * the vendor's mqttHost: a server URI ("tcp://host:port") or a bare host name, which gets tcp and
 * port 1883. The session is clean and Paho reconnects by itself after a loss; every successful
 * (re)connect is reported as Connected, so the caller subscribes again then. Subscriptions are kept
 * by topic filter, and each arriving message goes to every filter that matches its topic. All
 * callbacks run on Paho's threads.
 */
public class MqttConnection {
    private static final String TAG = MqttConnection.class.getSimpleName();

    private final Map<String, MqttTopic> mTopics = new ConcurrentHashMap<>();
    private final MqttConnectOptions mOptions = new MqttConnectOptions();
    private MqttAsyncClient mClient;

    public MqttConnection(String host, String login, String password) {
        String uri = host.contains("://") ? host : "tcp://" + host + ":1883";
        try {
            mClient = new MqttAsyncClient(uri, "AndroidGrm" + UUID.randomUUID(), new MemoryPersistence());
        } catch (MqttException e) {
            e.printStackTrace();
        }
        mOptions.setAutomaticReconnect(true);
        mOptions.setCleanSession(true);
        mOptions.setUserName(login);
        mOptions.setPassword(password.toCharArray());
    }

    public void connect(final MqttClientStatusCallback callback) {
        mClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                callback.onStatusChanged(MqttClientStatusCallback.MqttClientStatus.Connected, null);
            }

            @Override
            public void connectionLost(Throwable cause) {
                callback.onStatusChanged(MqttClientStatusCallback.MqttClientStatus.ConnectionLost, cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                for (MqttTopic t : mTopics.values()) {
                    if (org.eclipse.paho.client.mqttv3.MqttTopic.isMatched(t.getTopic(), topic)) {
                        t.getCallback().onMessageArrived(topic, message.getPayload());
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        callback.onStatusChanged(MqttClientStatusCallback.MqttClientStatus.Connecting, null);
        try {
            mClient.connect(mOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    callback.onStatusChanged(MqttClientStatusCallback.MqttClientStatus.ConnectionLost, exception);
                }
            });
        } catch (MqttException e) {
            callback.onStatusChanged(MqttClientStatusCallback.MqttClientStatus.ConnectionLost, e);
        }
    }

    public void disconnect() {
        try {
            mClient.disconnect();
        } catch (MqttException e) {
            Log.e(TAG, "disconnect", e);
        }
    }

    public void subscribeToTopic(String topic, MqttQos qos, MqttNewMessageCallback callback) {
        mTopics.put(topic, new MqttTopic(topic, qos, callback));
        try {
            mClient.subscribe(topic, qos.ordinal());
        } catch (MqttException e) {
            Log.e(TAG, "subscribe " + topic, e);
        }
    }

    public void unsubscribeTopic(String topic) {
        mTopics.remove(topic);
        try {
            mClient.unsubscribe(topic);
        } catch (MqttException e) {
            Log.e(TAG, "unsubscribe " + topic, e);
        }
    }

    public void publishData(byte[] payload, String topic, MqttQos qos, MqttMessageDeliveryCallback callback, Object userData) {
        try {
            mClient.publish(topic, payload, qos.ordinal(), false, new PublishMessageUserData(callback, userData), mPublishListener);
        } catch (MqttException e) {
            callback.statusChanged(MqttMessageDeliveryCallback.MessageDeliveryStatus.Failed, userData);
        }
    }

    /**
     * Reports a publish to the callback given with it; the token carries both as its user context.
     */
    private final IMqttActionListener mPublishListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken token) {
            PublishMessageUserData data = (PublishMessageUserData) token.getUserContext();
            data.getUserCallback().statusChanged(MqttMessageDeliveryCallback.MessageDeliveryStatus.Delivered, data.getUserData());
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            PublishMessageUserData data = (PublishMessageUserData) token.getUserContext();
            data.getUserCallback().statusChanged(MqttMessageDeliveryCallback.MessageDeliveryStatus.Failed, data.getUserData());
        }
    };
}
