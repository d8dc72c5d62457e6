package com.gardaria.syncleosdk.clients;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.gardaria.syncleosdk.SyncleoSDK;
import com.gardaria.syncleosdk.interfaces.AWSRequestCallback;
import com.gardaria.syncleosdk.interfaces.SignRequestCallback;
import com.gardaria.syncleosdk.interfaces.SyncleoIdentityManager;
import com.gardaria.syncleosdk.utils.SyncleoError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Client handles all network requests to HTTP servers, both with or without AWS signature
 */
public class SyncleoNetworkClient {
    private OkHttpClient httpClient;
    private static DateFormat awsDateFormatter;

    public SyncleoNetworkClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
        if (awsDateFormatter == null) {
            awsDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            awsDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

    }

    /**
     * Perform a request
     * @param request The request to be performed
     * @param callback A `RequestCallback` which will be notified of the request result
     */
    public void performRequest(Request request, final RequestCallback callback) {
        HttpUrl base = SyncleoSDK.baseUrl == null ? null : HttpUrl.parse(SyncleoSDK.baseUrl);
        if (base != null) {
            request = request.newBuilder().header("Host", request.url().host())
                    .url(request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
        }
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(new SyncleoError(e));
            }

            @Override
            public void onResponse(Call call, @NonNull Response response) throws IOException {
                // A connection lost while the body is read fails the call, as a failed connect does.
                byte[] body;
                try {
                    body = response.body().bytes();
                } catch (IOException e) {
                    callback.onError(new SyncleoError(e));
                    return;
                }
                callback.onResponse(response, body);
            }
        });
    }

    /**
     * Perform a request
     *
     * @param request         The request to be performed
     * @param identityManager A `SyncleoIdentityManager` which will first sign the request and pass it back to the client
     * @param callback        A `RequestCallback` which will be notified of the request result
     */
    public void performRequest(Request request, SyncleoIdentityManager identityManager, final RequestCallback callback) {
        if(identityManager == null) {
            performRequest(request,callback);
        } else {
            identityManager.signRequest(request, new SignRequestCallback() {
                @Override
                public void onSuccess(Request request) {
                    performRequest(request,callback);
                }

                @Override
                public void onError(SyncleoError error) {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Perform a JSON request with a specific HTTP Method
     *
     * @param dictionary      A JSON Object which be supply the request body
     * @param method          The HTTP Method to be used
     * @param url             The url of the HTTP endpoint
     * @param identityManager A `SyncleoIdentityManager` which will first sign the request and pass it back to the client
     * @param callback        The completion handler for this request
     */
    public void performJSONRequest(Object dictionary, String method, HttpUrl url, SyncleoIdentityManager identityManager, @NonNull final AWSRequestCallback callback) {
        byte[] processedData = new byte[0];
        SyncleoError failure = null;
        try {
            processedData = new Gson().toJson(dictionary).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            failure = new SyncleoError(e);
        }
        if (failure != null) {
            callback.onError(failure);
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), processedData);
        performRequest(new Request.Builder()
                .url(url)
                .method(method, body)
                .build(), identityManager, new RequestCallback() {
            @Override
            public void onResponse(@Nullable Response response, @Nullable byte[] body) {
                SyncleoError parsingError = null;
                if (response != null && !response.isSuccessful()) {
                    if (body != null) {
                        try {
                            Map<String, Object> errorDict = new Gson().fromJson(new String(body), Map.class);
                            parsingError = new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError, errorDict);
                        } catch (Exception e) {
                            e.printStackTrace();
                            parsingError = new SyncleoError(e);
                        }
                    }
                    if (parsingError != null) {
                        callback.onError(parsingError);
                        return;
                    }
                }
                if (body == null) {
                    callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError, null));
                    return;
                }
                String jsonString = null;
                try {
                    jsonString = new JSONObject(new String(body)).toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                    parsingError = new SyncleoError(e);
                }
                if (parsingError != null) {
                    callback.onError(parsingError);
                } else {
                    callback.onSuccess(jsonString);
                }

            }

            @Override
            public void onError(@Nullable SyncleoError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Perform a JSON request with an HTTP POST Method
     *
     * @param dictionary         A JSON Object which be supply the request body
     * @param url                The url of the HTTP endpoint
     * @param identityManager    A `SyncleoIdentityManager` for the request to be signed
     * @param awsRequestCallback The completion handler for this request
     */
    public void performJSONRequest(Object dictionary, @NonNull HttpUrl url, @Nullable SyncleoIdentityManager identityManager, @NonNull AWSRequestCallback awsRequestCallback) {
        performJSONRequest(dictionary, "POST", url, identityManager, awsRequestCallback);
    }

    /**
     * Perform a JSON request with an HTTP POST Method
     *
     * @param dictionary         A JSON Object which be supply the request body
     * @param url                The url of the HTTP endpoint
     * @param awsRequestCallback The completion handler for this request
     */
    public void performJSONRequest(Object dictionary, @NonNull HttpUrl url, @NonNull AWSRequestCallback awsRequestCallback) {
        performJSONRequest(dictionary, "POST", url, null, awsRequestCallback);
    }

    /**
     * Perform a JSON request with a specific HTTP Method
     *
     * @param dictionary         A JSON Object which be supply the request body
     * @param method             The HTTP Method to be used
     * @param url                The url of the HTTP endpoint
     * @param awsRequestCallback The completion handler for this request
     */
    public void performJSONRequest(Object dictionary, String method, HttpUrl url, @NonNull AWSRequestCallback awsRequestCallback) {
        performJSONRequest(dictionary, method, url, null, awsRequestCallback);
    }

    /**
     * Get an AWS Timestamp String for a HTTP Request Header
     *
     * @return The Timestamp String in format yyyyMMdd'T'HHmmss'Z'
     */
    public String getAwsDateString() {
        return awsDateFormatter.format(new Date());
    }

    /**
     * Perform a secure AWS request
     * @param data The request body
     * @param xAMZTarget The AWS X-AMZ-Target field
     * @param host The HTTP Host
     * @param identityManager A `SyncleoIdentityManager` for the request to be signed
     * @param callback A completion handler for this request
     */
    public void performAWSRequest(Object data, @NonNull String xAMZTarget, @NonNull String host, @Nullable SyncleoIdentityManager identityManager, @NonNull final AWSRequestCallback callback) {
        byte[] processedData = new byte[0];
        SyncleoError failure = null;
        try {
            processedData = new Gson().toJson(data).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            failure = new SyncleoError(e);
        }
        if (failure != null) {
            callback.onError(failure);
            return;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/x-amz-json-1.1"), processedData);
        performRequest(new Request.Builder()
                .url(String.format("https://%s/", host))
                .method("POST", body)
                .header("X-Amz-Target", xAMZTarget)
                .header("X-Amz-Date", getAwsDateString())
                .build(), identityManager, new RequestCallback() {
            @Override
            public void onResponse(@Nullable Response response, @Nullable byte[] body) {
                SyncleoError parsingError = null;
                if (response != null) {
                    if (body != null) {
                        try {
                            String dataString = new String(body);
                            JSONObject jsonObject = new JSONObject(dataString);
                            String jsonString = jsonObject.toString();
                            if (!response.isSuccessful()) {
                                Map<String, Object> errorDict = new Gson().fromJson(jsonString, Map.class);
                                callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError, errorDict));
                            } else {
                                callback.onSuccess(jsonString);
                            }
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            parsingError = new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError, null);
                        }
                    }
                    if (parsingError != null) {
                        callback.onError(parsingError);
                    }
                } else {
                    callback.onError(new SyncleoError("SyncleoErrorDomain", SyncleoError.SyncleoErrorCode.SyncleoErrorCodeAWSError, null));
                }
            }

            @Override
            public void onError(@Nullable SyncleoError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Perform a secure AWS request
     * @param data The request body
     * @param xAMZTarget The AWS X-AMZ-Target field
     * @param host The HTTP Host
     * @param callback A completion handler for this request
     */
    public void performAWSRequest(Object data, @NonNull String xAMZTarget, @NonNull String host, @NonNull AWSRequestCallback callback) {
        performAWSRequest(data,xAMZTarget,host,null, callback);
    }

    /**
     * A Callback which this Client will use to deliver the response of a request
     */
    public interface RequestCallback {
        /**
         * A response handler to receive response from the request
         * @param response The responded content of the request
         * @param bodyData Byte array of response data. This will be used in pair with response. This field may be
         * null if there is any error
         */
        void onResponse(@Nullable Response response, @Nullable byte[] bodyData);

        /**
         * A failed response handler to receive error from the request
         * @param error `Error` data of the request
         */
        void onError(@Nullable SyncleoError error);
    }
}
