/*
 * Reuses the network client's request methods by subclassing it, passing only the OkHttpClient up
 * to the parent constructor.
 */
package com.gardaria.syncleosdk.clients;

import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;

import okhttp3.OkHttpClient;

public class SyncleoScreencastClient extends SyncleoNetworkClient {
    public SyncleoScreencastClient(OkHttpClient client, SyncleoDataPersistor dataPersistor, String topicName, SyncleoIdentityPoolClient identityPoolClient) {
        // The parent constructor also creates the shared GMT timestamp formatter the first time
        // any client is built.
        super(client);
    }

    void start() {
    }

    void highlightPoint(double x, double y) {
    }

    void stop() {
    }
}
