/*
 * Plain holder for the values SyncleoSDK.configure reads; a null push token or user-pool setting
 * disables the matching feature.
 */
package com.gardaria.syncleosdk;

import java.util.Date;

/**
 * SDK configuration.
 */
public class SyncleoSDKConfiguration {
    public String phoneId;
    public String userPoolId;
    public String identityPoolId;
    public String authClientId;
    public String authClientSecret;
    public String appName;
    public String appBuild;
    public Date appBuildDate;
    public String pushToken;
}
