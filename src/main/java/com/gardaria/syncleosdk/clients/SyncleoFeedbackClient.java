/*
 * Sends app and phone details to the feedback service for the app named at construction.
 * findMeWithCode sends them under a six-digit find-me code, and sendFeedback adds the user's
 * email, text and device connection list. Both methods build the same base fields from
 * SyncleoAppInfo and the persisted phone id, pass the map to performJSONRequest from the
 * superclass together with the identity pool client, and relay the result to the ErrorCallback.
 */
package com.gardaria.syncleosdk.clients;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gardaria.syncleosdk.interfaces.AWSRequestCallback;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.models.SyncleoDeviceConnection;
import com.gardaria.syncleosdk.models.SyncleoFeedback;
import com.gardaria.syncleosdk.utils.SyncleoAppInfo;
import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class SyncleoFeedbackClient extends SyncleoNetworkClient{
    private HttpUrl baseURL;
    private SyncleoIdentityPoolClient identityManager;
    private SyncleoDataPersistor dataPersistor;
    private String appBuild;
    private Date appBuildDate;

    public SyncleoFeedbackClient(OkHttpClient httpClient, SyncleoDataPersistor dataPersistor, String appName, String appBuild, Date appBuildDate, SyncleoIdentityPoolClient identityPoolClient) {
        super(httpClient);
        this.dataPersistor = dataPersistor;
        this.identityManager = identityPoolClient;
        this.appBuild = appBuild;
        this.appBuildDate = appBuildDate;

        // Every request URL starts from this, with appName as the path segment after the host.
        this.baseURL = HttpUrl.parse(String.format("https://feedback.api.syncleo-iot.com/%s", appName));
    }

    public void findMeWithCode(int findmeCode, @NonNull final ErrorCallback listener) {
        // build up request
        Map<String, Object> req = new HashMap<>();
        req.put("platform", "android");
        req.put("os_ver", SyncleoAppInfo.getOsVersion());
        req.put("app_ver", SyncleoAppInfo.getAppVersion());
        req.put("app_install", SyncleoAppInfo.getAppInstallTime());
        req.put("app_update", SyncleoAppInfo.getAppUpdateTime());

        // Build number and build time are only sent when they were supplied at construction; the
        // time goes out as a UTC string.
        if(this.appBuild != null) {
            req.put("app_build", this.appBuild);
        }
        if(this.appBuildDate != null) {
            req.put("app_build_stamp", SyncleoAppInfo.formatUtc(this.appBuildDate));
        }

        // The phone id is lowercased here, matching how the sync client sends it; phone_name and
        // phone_model both take getDeviceName.
        req.put("phone_id", this.dataPersistor.getPhoneId().toLowerCase());
        req.put("phone_name", SyncleoAppInfo.getDeviceName());
        req.put("phone_model", SyncleoAppInfo.getDeviceName());
        req.put("phone_wifi", SyncleoAppInfo.getDeviceWifiName());

        // The code is zero-padded to six digits, e.g. 42 becomes "/findme/000042"; Locale.ENGLISH
        // keeps the digits ASCII whatever the phone's locale is. Codes above 999999 print with all
        // of their digits.
        HttpUrl url = HttpUrl.parse(this.baseURL.toString() + String.format(Locale.ENGLISH, "/findme/%06d", findmeCode));
        if(url == null) {
            listener.onError(new SyncleoError(new Exception("Url parse error")));
            return;
        }

        this.performJSONRequest(req, url, this.identityManager, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                listener.onSuccess();
            }

            @Override
            public void onError(SyncleoError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Builds the same base fields as findMeWithCode, then adds the email, the text, every
     * connection in the feedback's device list and, if present, the selected device.
     */
    public void sendFeedback(@NonNull SyncleoFeedback feedback, @NonNull final ErrorCallback listener) {
        // build up request
        Map<String, Object> req = new HashMap<>();
        req.put("platform", "android");
        req.put("os_ver", SyncleoAppInfo.getOsVersion());
        req.put("app_ver", SyncleoAppInfo.getAppVersion());
        req.put("app_install", SyncleoAppInfo.getAppInstallTime());
        req.put("app_update", SyncleoAppInfo.getAppUpdateTime());

        if(this.appBuild != null) {
            req.put("app_build", this.appBuild);
        }
        if(this.appBuildDate != null) {
            req.put("app_build_stamp", SyncleoAppInfo.formatUtc(this.appBuildDate));
        }

        req.put("phone_id", this.dataPersistor.getPhoneId().toLowerCase());
        req.put("phone_name", SyncleoAppInfo.getDeviceName());
        req.put("phone_model", SyncleoAppInfo.getDeviceName());
        req.put("phone_wifi", SyncleoAppInfo.getDeviceWifiName());

        req.put("email", feedback.getEmail());
        req.put("text", feedback.getText());

        List<Map<String, Object>> devices = new ArrayList<>();
        List<SyncleoDeviceConnection> connections = feedback.getDevices();
        // Each connection becomes a map. Optional fields are left out when null, and the transport
        // version is left out when it is -1.
        for (SyncleoDeviceConnection conn : connections) {
            Map<String, Object> connDict = new HashMap<>();
            connDict.put("mac", conn.getMacAddress());
            connDict.put("vendor", conn.getVendor());
            connDict.put("type", conn.getType());
            connDict.put("token", conn.getToken());
            connDict.put("name", conn.getName());

            if(conn.getTransport() != null) {
                connDict.put("transport", conn.getTransport());
            }
            // -1 marks an unknown transport version, so no protocolVersion key is sent for it.
            if(conn.getTransportVersion() != -1) {
                connDict.put("protocolVersion", conn.getTransportVersion());
            }
            if(conn.getFirmwareVersion() != null) {
                connDict.put("firmware", conn.getFirmwareVersion());
            }
            if(conn.getConnectionMode() != null) {
                connDict.put("mode", conn.getConnectionMode());
            }
            devices.add(connDict);
        }
        req.put("devices", devices);

        // The selected device is encoded the same way as the list entries, under the single key
        // "device".
        if(feedback.getSelectedDevice() != null) {
            SyncleoDeviceConnection conn = feedback.getSelectedDevice();
            Map<String, Object> connDict = new HashMap<>();
            connDict.put("mac", conn.getMacAddress());
            connDict.put("vendor", conn.getVendor());
            connDict.put("type", conn.getType());
            connDict.put("token", conn.getToken());
            connDict.put("name", conn.getName());

            if(conn.getTransport() != null) {
                connDict.put("transport", conn.getTransport());
            }
            if(conn.getTransportVersion() != -1) {
                connDict.put("protocolVersion", conn.getTransportVersion());
            }
            if(conn.getFirmwareVersion() != null) {
                connDict.put("firmware", conn.getFirmwareVersion());
            }
            if(conn.getConnectionMode() != null) {
                connDict.put("mode", conn.getConnectionMode());
            }

            req.put("device", connDict);
        }

        // Sent with PUT to the base URL itself, with no extra path segment, unlike findMeWithCode.
        this.performJSONRequest(req, "PUT", this.baseURL, this.identityManager, new AWSRequestCallback() {
            @Override
            public void onSuccess(@Nullable String response) {
                listener.onSuccess();
            }

            @Override
            public void onError(SyncleoError error) {
                listener.onError(error);
            }
        });
    }
}
