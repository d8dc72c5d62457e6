package com.gardaria.syncleolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.gardaria.stubs.Appliance;
import com.gardaria.stubs.Mosquitto;
import com.gardaria.syncleolib.mqtt.api.connection.MqttClientStatusCallback.MqttClientStatus;
import com.gardaria.syncleolib.mqtt.api.connection.MqttConnection;
import com.gardaria.syncleolib.mqtt.api.connection.MqttMessageDeliveryCallback.MessageDeliveryStatus;
import com.gardaria.syncleolib.mqtt.api.connection.MqttQos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttConnectionTest {

    @Test
    public void publishesControlAndReceivesStateThroughBroker() throws Exception {
        try (Mosquitto broker = new Mosquitto()) {
            String uri = broker.uri;
            byte[] token = Appliance.unhex("00112233445566778899aabbccddeeff");
            Appliance appliance = new Appliance(9, Appliance.unhex("a1b2c3d4e5f6"), token, new byte[1], new byte[16]);
            appliance.connectMqtt(uri, "test");
            String base = "test/9/" + Appliance.hex(token) + "/";

            final LinkedBlockingQueue<String> states = new LinkedBlockingQueue<>();
            final LinkedBlockingQueue<MqttClientStatus> status = new LinkedBlockingQueue<>();
            final LinkedBlockingQueue<MessageDeliveryStatus> delivery = new LinkedBlockingQueue<>();
            final MqttConnection connection = new MqttConnection(uri, "login", "password");
            connection.connect((s, cause) -> {
                if (s == MqttClientStatus.Connected) {
                    connection.subscribeToTopic(base + "state/#", MqttQos.QOS0,
                            (topic, payload) -> states.add(topic.substring(base.length()) + "=" + new String(payload)));
                }
                status.add(s);
            });
            assertEquals(MqttClientStatus.Connecting, status.poll(5, TimeUnit.SECONDS));
            assertEquals(MqttClientStatus.Connected, status.poll(5, TimeUnit.SECONDS));
            assertEquals("state/error/connection=false", states.poll(5, TimeUnit.SECONDS));

            connection.publishData("55".getBytes(), base + "control/temp", MqttQos.QOS0,
                    (s, param) -> delivery.add(s), null);
            assertEquals(MessageDeliveryStatus.Delivered, delivery.poll(5, TimeUnit.SECONDS));
            assertEquals("state/temp=55", states.poll(5, TimeUnit.SECONDS));
            assertNotNull(appliance.mqttState.get("temp"));

            connection.disconnect();
            appliance.close();
        }
    }
}
