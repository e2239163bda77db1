// Stand-in for React Native's OkHttpClientProvider: makes the OkHttpClient that React Native's networking uses.
// No React Native networking runs here, so a replacement client is not kept.
package com.facebook.react.modules.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {

    public static void replaceOkHttpClient(OkHttpClient client) {
    }

    /**
     * A new client with no timeouts, as React Native's.
     */
    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }
}
