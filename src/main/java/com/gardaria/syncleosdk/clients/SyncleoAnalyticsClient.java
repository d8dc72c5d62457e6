package com.gardaria.syncleosdk.clients;

import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;

import java.util.Date;
import java.util.Map;

//analytics client: no analytics host is known, so events and screens are dropped (callable from any thread, signed in or not)
public class SyncleoAnalyticsClient {
    public SyncleoAnalyticsClient(SyncleoDataPersistor dataPersistor, SyncleoScreencastClient screencastClient, String appName, String appBuild, Date appBuildDate, SyncleoIdentityPoolClient identityPoolClient) {
    }

    public void resetConnection() {
    }

    public void track(String name, Map<String, Object> properties) {
    }
}
