/*
 * Keeps this phone's push token registered with Amazon Cognito Sync, and reads and writes the
 * user's "devices" dataset there. The constructor works out the regional host and starts
 * registration. A successful RegisterDevice call stores the returned device id, which subscribe
 * then uses for SubscribeToDataset, and failed steps are retried on timers.
 * listDevicesWithCallback turns the dataset into device records and caches the sync session token
 * and the per-key sync counts; saveDevices needs both to build its record patches, so it lists
 * first when no token is cached. Every request first asks the identity pool client for the current
 * identity id.
 */
package com.gardaria.syncleosdk.clients;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.gardaria.syncleosdk.interfaces.AWSRequestCallback;
import com.gardaria.syncleosdk.interfaces.ErrorCallback;
import com.gardaria.syncleosdk.interfaces.IdentityCallback;
import com.gardaria.syncleosdk.interfaces.SyncleoDevicesCallback;
import com.gardaria.syncleosdk.models.SyncleoSyncedDeviceRecord;
import com.gardaria.syncleosdk.utils.SyncleoDataPersistor;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class SyncleoDeviceSyncClient extends SyncleoNetworkClient{
    private SyncleoIdentityPoolClient identityManager;
    private SyncleoDataPersistor dataPersistor;

    /**
     * Last token handed to registerToken; handleToken compares new tokens against it so the same
     * token is not registered twice.
     */
    private String pushToken;
    private String pushPlatform = "GCM";

    /**
     * Device id taken from the RegisterDevice response; while it is null, subscribe returns
     * without sending anything.
     */
    private String pushDeviceId;

    private String region;
    private String host;

    /**
     * Keyed by the lowercased record key (the MAC address). listDevicesWithCallback fills it and
     * clears it on each successful listing, and saveDevices sends the cached count for each key it
     * patches.
     */
    private Map<String, Integer> syncCounts;
    /**
     * Session token from the latest successful listing; saveDevices lists first while this is
     * null.
     */
    private String syncToken;
    /**
     * True from the moment saveDevices starts its request until a callback reports back; a second
     * saveDevices call in that window fails at once.
     */
    private boolean inSync;

    private static final String TAG = SyncleoDeviceSyncClient.class.getSimpleName();

    public SyncleoDeviceSyncClient(OkHttpClient httpClient, SyncleoDataPersistor dataPersistor, @NonNull String pushToken, SyncleoIdentityPoolClient identityPoolClient) {
        super(httpClient);
        this.dataPersistor = dataPersistor;
        this.identityManager = identityPoolClient;

        this.syncCounts = new HashMap<>();

        // Sync
        this.region = this.identityManager.getIdentityPoolId().split(":")[0];
        // The region is the part of the identity pool id before the first colon, e.g. a pool id
        // "us-east-1:abc" gives region "us-east-1" and the Cognito Sync host for that region.
        this.host = String.format("cognito-sync.%s.amazonaws.com", this.region);

        // pushToken is still null at this point, so the first token passes handleToken's equality
        // check and always triggers registration.
        this.setupSubscription(pushToken);
    }

    private void setupSubscription(String pushToken) {
        this.handleToken(pushToken);
    }

    private void handleToken(@NonNull String token) {
        if(token.equals(this.pushToken)) {
            // we already are subscribed to this token
            return;
        }

        this.pushToken = token;
        this.registerToken();
    }

    /**
     * Fetches the identity, then sends RegisterDevice with the pool id, identity id, platform and
     * current pushToken. A failure in either step schedules this method again after 1000 ms on a
     * new Timer, so it keeps retrying until it succeeds.
     */
    private void registerToken() {
        this.identityManager.getIdentityWithCallback(new IdentityCallback() {
            @Override
            public void onSuccess(@Nullable String identityId) {
                final String identityPoolId = SyncleoDeviceSyncClient.this.identityManager.getIdentityPoolId();
                Map<String, Object> request = new HashMap<>();
                request.put("IdentityPoolId", identityPoolId);
                request.put("IdentityId", identityId);
                request.put("Platform", SyncleoDeviceSyncClient.this.pushPlatform);
                // pushToken is read when the identity arrives, so a token set by refreshToken in
                // the meantime is the one that gets sent.
                request.put("Token", SyncleoDeviceSyncClient.this.pushToken);

                SyncleoDeviceSyncClient.this.performAWSRequest(request, "com.amazonaws.cognito.sync.model.AWSCognitoSyncService.RegisterDevice", SyncleoDeviceSyncClient.this.host, SyncleoDeviceSyncClient.this.identityManager, new AWSRequestCallback() {
                    @Override
                    public void onSuccess(@Nullable String response) {
                        Gson gson = new Gson();
                        // Gson parses into an untyped map; only the DeviceId string is used from
                        // it.
                        Map<String, String> json = gson.fromJson(response, Map.class);

                        SyncleoDeviceSyncClient.this.pushDeviceId = json.get("DeviceId");

                        // Subscription is chained here because the subscribe request needs the
                        // device id that was just stored.
                        SyncleoDeviceSyncClient.this.subscribe();
                    }

                    @Override
                    public void onError(SyncleoError error) {

                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                SyncleoDeviceSyncClient.this.registerToken();
                            }

                        }, 1000);
                    }
                });
            }

            @Override
            public void onError(@Nullable SyncleoError error) {

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SyncleoDeviceSyncClient.this.registerToken();
                    }

                }, 1000);
            }
        });
    }

    /**
     * Subscribes the registered device id to the "devices" dataset. Identity failures retry after
     * 3000 ms. Request failures also retry after 3000 ms unless the error carries
     * SyncleoErrorCodeAWSError, which ends the attempts.
     */
    private void subscribe() {
        if(this.pushDeviceId == null) {
            return;
        }

        this.identityManager.getIdentityWithCallback(new IdentityCallback() {
            @Override
            public void onSuccess(@Nullable String identityId) {
                final String identityPoolId = SyncleoDeviceSyncClient.this.identityManager.getIdentityPoolId();
                Map<String, Object> request = new HashMap<>();
                request.put("IdentityPoolId", identityPoolId);
                request.put("IdentityId", identityId);
                request.put("DatasetName", "devices");
                request.put("DeviceId", SyncleoDeviceSyncClient.this.pushDeviceId);

                SyncleoDeviceSyncClient.this.performAWSRequest(request, "com.amazonaws.cognito.sync.model.AWSCognitoSyncService.SubscribeToDataset", SyncleoDeviceSyncClient.this.host, SyncleoDeviceSyncClient.this.identityManager, new AWSRequestCallback() {
                    @Override
                    public void onSuccess(@Nullable String response) {
                        Log.i("DeviceSyncClient", "Resp: " + response);
                    }

                    @Override
                    public void onError(SyncleoError error) {
                        Log.i(TAG, "onError: " + error);

                        // A service-side error stops the retry loop here; other errors, including
                        // a null error or a null code, fall through to the timer.
                        if(error != null && error.code != null && error.code.equals(SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError)) {
                            return;
                        }

                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                SyncleoDeviceSyncClient.this.subscribe();
                            }

                        }, 3000);                    }
                });
            }

            @Override
            public void onError(@Nullable SyncleoError error) {

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SyncleoDeviceSyncClient.this.subscribe();
                    }

                }, 3000);
            }
        });
    }

    /**
     * Empty tokens are ignored here, and a token equal to the current one is ignored in
     * handleToken. Any other token re-runs registration, followed by subscription.
     */
    public void refreshToken(@NonNull String token) {
        if(!token.isEmpty()) {
            this.setupSubscription(token);
        }
    }

    /**
     * Clears the device id so a pending subscribe retry returns early, then registers again even
     * when the token has not changed, bypassing handleToken's check.
     */
    public void resetIdentity() {
        this.pushDeviceId = null;
        this.registerToken();
    }


    /**
     * Fetches the identity and sends ListRecords for the "devices" dataset. It converts each
     * record into a SyncleoSyncedDeviceRecord and, as a side effect, caches the session token and
     * sync counts that saveDevices relies on. Errors from either step go straight to the listener.
     */
    public void listDevicesWithCallback(@NonNull SyncleoDevicesCallback listener) {
        this.identityManager.getIdentityWithCallback(new IdentityCallback() {
            @Override
            public void onSuccess(@Nullable String identityId) {

                String identityPoolId = SyncleoDeviceSyncClient.this.identityManager.getIdentityPoolId();
                Map<String, Object> request = new HashMap<>();
                request.put("IdentityPoolId", identityPoolId);
                request.put("IdentityId", identityId);
                request.put("DatasetName", "devices");

                SyncleoDeviceSyncClient.this.performAWSRequest(request, "com.amazonaws.cognito.sync.model.AWSCognitoSyncService.ListRecords", SyncleoDeviceSyncClient.this.host, SyncleoDeviceSyncClient.this.identityManager, new AWSRequestCallback() {
                    @Override
                    public void onSuccess(@Nullable String response) {
                        // clean out sync counts
                        SyncleoDeviceSyncClient.this.syncCounts.clear();
                        // get sync session token
                        Gson gson = new Gson();
                        Map<String, Object> responseJson = gson.fromJson(response, Map.class);
                        // Replaced on every successful listing, so a save always uses the token
                        // from the most recent listing.
                        SyncleoDeviceSyncClient.this.syncToken = (String) responseJson.get("SyncSessionToken");
                        // loop records
                        List<Map<String, Object>> records = (List<Map<String, Object>>) responseJson.get("Records");
                        List<SyncleoSyncedDeviceRecord> deviceRecords = new ArrayList<>();
                        for(Map<String, Object> json : records) {
                            SyncleoSyncedDeviceRecord deviceRecord = new SyncleoSyncedDeviceRecord();
                            deviceRecord.setMacAddress((String) json.get("Key"));

                            // Prefers the device-supplied modification time and falls back to the
                            // service's own timestamp when the record has none.
                            String modifiedKey = "DeviceLastModifiedDate";
                            if(json.get(modifiedKey) == null) {
                                modifiedKey = "LastModifiedDate";
                            }

                            // Gson returns JSON numbers as Double seconds. The cast truncates
                            // before multiplying, e.g. 1500000000.7 becomes 1500000000 and then
                            // 1500000000000 ms.
                            long time = (long) (double) json.get(modifiedKey) * 1000;
                            deviceRecord.setLastModified(new Date(time));

                            // Stored under the lowercased key so that saveDevices finds it
                            // whatever case the caller's MAC address uses.
                            SyncleoDeviceSyncClient.this.syncCounts.put(((String) json.get("Key")).toLowerCase(), ((Double) json.get("SyncCount")).intValue());

                            String value = (String) json.get("Value");
                            // A record with no Value is a removed entry; it is returned flagged as
                            // deleted, with empty placeholders.
                            if(value == null) {
                                deviceRecord.setDeleted(true);
                                deviceRecord.setVendor("");
                                deviceRecord.setType(0);
                                deviceRecord.setToken("");
                                deviceRecord.setName("");
                            } else {
                                deviceRecord.setDeleted(false);

                                Map<String, Object> obj;
                                try {
                                    gson = new Gson();
                                    obj = gson.fromJson(value, Map.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A Value that fails to parse reports the error and returns
                                    // without calling onSuccess, so records parsed earlier in the
                                    // loop are dropped.
                                    listener.onError(new SyncleoError(e));
                                    return;
                                }
                                deviceRecord.setVendor(((String) obj.get("vendor")).toLowerCase());
                                deviceRecord.setType(((Double) obj.get("type")).intValue());
                                deviceRecord.setToken((String) obj.get("token"));
                                deviceRecord.setName((String) obj.get("name"));
                            }

                            deviceRecords.add(deviceRecord);
                        }

                        listener.onSuccess(deviceRecords);
                    }

                    @Override
                    public void onError(SyncleoError error) {
                        listener.onError(error);
                    }
                });
            }

            @Override
            public void onError(@Nullable SyncleoError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Sends the given records as patches to the "devices" dataset, using the cached sync counts
     * and session token. Only one save may run at a time, guarded by inSync. The outcome reaches
     * the listener through onSuccess or onError.
     */
    public void saveDevices(@Nullable final List<SyncleoSyncedDeviceRecord> records, @NonNull final ErrorCallback listener) {
        if(this.inSync) {
            listener.onError(new SyncleoError(new Exception("Sync in progress")));
            return;
        }

        if(this.syncToken == null) {
            // With no session token yet, it lists first; the listing result is ignored and only
            // its cached token and counts matter. The method then calls itself again.
            this.listDevicesWithCallback(new SyncleoDevicesCallback() {
                @Override
                public void onSuccess(@Nullable List<SyncleoSyncedDeviceRecord> rec) {
                    SyncleoDeviceSyncClient.this.saveDevices(records, listener);
                }

                @Override
                public void onError(SyncleoError error) {
                        listener.onError(error);
                }
            });
            return;
        }

        List<Map<String, Object>> patches = new ArrayList<>();
        for(SyncleoSyncedDeviceRecord record : records) {
            // Keys not seen in the last listing are sent with SyncCount 0.
            Integer syncCount = this.syncCounts.get(record.getMacAddress().toLowerCase());
            if(syncCount == null) {
                syncCount = 0;
            }

            Map<String, Object> patch = new HashMap<>();
            // Integer division gives whole seconds, e.g. 1500000000999 ms is sent as 1500000000.
            patch.put("DeviceLastModifiedDate", record.getLastModified().getTime()/1000);
            patch.put("Key", record.getMacAddress().toLowerCase());
            patch.put("SyncCount", syncCount);
            // Deleted records become a "remove" patch with no Value; others become "replace" with
            // their fields encoded as a JSON string.
            if(record.isDeleted()) {
                patch.put("Op", "remove");
            } else {
                Map<String, Object> val = new HashMap<>();
                val.put("vendor", record.getVendor());
                val.put("type", record.getType());
                val.put("token", record.getToken());
                val.put("name", record.getName());

                byte[] objectBytes = new byte[0];
                try {
                    objectBytes = new Gson().toJson(val).getBytes();
                } catch (Exception e) {
                    listener.onError(new SyncleoError(e));
                }

                patch.put("Op", "replace");
                patch.put("Value", new String(objectBytes));
            }

            patches.add(patch);
        }

        final Map<String, Object> req = new HashMap<>();
        req.put("RecordPatches", patches);
        // DeviceId here is the persisted phone id, lowercased, not pushDeviceId.
        req.put("DeviceId", this.dataPersistor.getPhoneId().toLowerCase());
        req.put("SyncSessionToken", this.syncToken);

        // Set before the asynchronous identity lookup; the identity error path and both request
        // callbacks reset it.
        this.inSync = true;
        this.identityManager.getIdentityWithCallback(new IdentityCallback() {
            @Override
            public void onSuccess(@Nullable String identityId) {
                final String identityPoolId = SyncleoDeviceSyncClient.this.identityManager.getIdentityPoolId();

                // The dataset is addressed by a REST path built from the host, pool id and
                // identity id. It is sent through performJSONRequest instead of the action-name
                // form used for the other calls.
                HttpUrl url = HttpUrl.parse(String.format("https://%s/identitypools/%s/identities/%s/datasets/devices", SyncleoDeviceSyncClient.this.host, identityPoolId, identityId));
                if(url == null) {
                    listener.onError(new SyncleoError(new Exception("Url parse error")));
                    return;
                }
                SyncleoDeviceSyncClient.this.performJSONRequest(req, url, SyncleoDeviceSyncClient.this.identityManager, new AWSRequestCallback() {

                    @Override
                    public void onSuccess(@Nullable String response) {
                        SyncleoDeviceSyncClient.this.inSync = false;
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(SyncleoError error) {
                        SyncleoDeviceSyncClient.this.inSync = false;
                        listener.onError(error);
                    }
                });
            }

            @Override
            public void onError(@Nullable SyncleoError error) {
                SyncleoDeviceSyncClient.this.inSync = false;
                listener.onError(error);
            }
        });
    }

}
