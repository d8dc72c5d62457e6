package com.gardaria.gourmia;

import com.espressif.iot.esptouch.EsptouchTask;

/** Points every address of Config at this machine; services a test doesn't start get a closed port. */
public final class LocalEndpoints {
    public static final String CLOSED = "http://127.0.0.1:1/";

    public static void use() {
        Config c = Config.INSTANCE;
        c.setBroadcastAddress("127.0.0.1");
        c.setMqttBroker("tcp://127.0.0.1:1");
        c.setCloudUrl("http://127.0.0.1:1");
        c.setRecipesUrl(CLOSED + "recipes");
        c.setImageUploadUrl(CLOSED + "images/upload");
        c.setFirmwareUrl(CLOSED + "firmware/");
        c.setInternetCheckUrl(CLOSED + "generate_204");
        // the provisioning stand-in the type-9 Wi-Fi setup reaches
        EsptouchTask.host = "127.0.0.1";
    }
}
