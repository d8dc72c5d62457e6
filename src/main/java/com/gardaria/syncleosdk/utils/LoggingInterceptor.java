package com.gardaria.syncleosdk.utils;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

//logs method, url and status of each call; the request goes on unchanged (it may be signed) and no body is read or logged
public class LoggingInterceptor implements Interceptor {
    private static final String TAG = "SyncleoSDK";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
        return response;
    }
}
