/*
 * Builds one shared Retrofit instance on the first call to getClient, backed by a lazily created
 * OkHttpClient with 10-second connect, read and write timeouts. An interceptor on that client
 * rewrites each request: it appends an os=android query parameter, sets JSON Accept and
 * Content-Type headers, and adds a bearer Authorization header when the login session holds a
 * token.
 */
package com.caltato.cozyou.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.common.HttpRequests;
import app.net.LoginSession;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.Retrofit;

public class ApiClient {
    private static Retrofit retrofit = null;
    private static int REQUEST_TIMEOUT = 10;
    private static OkHttpClient okHttpClient = null;

    public static Retrofit getClient() {
        // Once set, neither field is rebuilt, so the base URL and client from the first call are
        // reused by every later caller.
        if(okHttpClient == null) initOkHttp();
        if(retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(HttpRequests.url("https://203.0.113.10"))
                    .client(okHttpClient)
                    // Retrofit runs callbacks on the main thread only when it sees a Dalvik VM; say so explicitly
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static void initOkHttp() {
        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(REQUEST_TIMEOUT,TimeUnit.SECONDS)
                .writeTimeout(REQUEST_TIMEOUT,TimeUnit.SECONDS);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE keeps the logging interceptor in the chain but logs nothing; raising the
        // level here turns request logging on.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClient.addInterceptor(loggingInterceptor);
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();
            HttpUrl originalHttpUrl = original.url();
            HttpUrl url = originalHttpUrl.newBuilder()
                    .addQueryParameter("os", "android")
                    .build();
            // 自定义请求头部，如果需要验证，可以放到这里
            Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json");
            // The token is read on each request rather than when the client is built, so a later
            // login or logout applies to the next call; a null or empty token adds no header.
            if(!TextUtils.isEmpty(LoginSession.getInstance().getToken())) requestBuilder.addHeader("Authorization", "Bearer " + LoginSession.getInstance().getToken());
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            return chain.proceed(request);
        });
        okHttpClient = httpClient.build();
    }
}
