/*
 * Static helpers that set up Retrofit 1 RestAdapter builders and create API proxies from a built
 * adapter. A caller sets an endpoint with setup or setupTransactions, installs the shared OkHttp
 * client with setClientRetry, builds the adapter, and passes it to one of the get*Instance
 * methods. The same OkHttp client is also handed to React Native networking, so both paths go
 * through one interceptor.
 */
package com.lanravo.api;

import android.content.Context;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.jakewharton.retrofit.Ok3Client;
import com.lanravo.util.LanravoPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit.RestAdapter;

/**
 * A simple class for interacting with the api.
 */
public class LanravoClient {
    /**
     * Throws so the class is never instantiated through this constructor; every member is static.
     */
    private LanravoClient() {
        throw new RuntimeException("LanravoClient should only be used statically");
    }

    /**
     * Points the builder at the game server URL from preferences; setupTransactions does the same
     * with the payment URL, so use one builder per endpoint.
     */
    public static void setup(RestAdapter.Builder aBuilder, LanravoPreferences aPrefs, Context aContext) {
        aBuilder.setEndpoint(aPrefs.getLanravoGameUrl());
    }

    public static void setupTransactions(RestAdapter.Builder aBuilder, LanravoPreferences aPrefs, Context aContext) {
        aBuilder.setEndpoint(aPrefs.getLanravoPaymentUrl());
    }

    public static LanravoApi getApiInstance(RestAdapter aRestAdapter) {
        return aRestAdapter.create(LanravoApi.class);
    }

    public static PaymentApi getPaymentApiInstance(RestAdapter aRestAdapter) {
        return aRestAdapter.create(PaymentApi.class);
    }

    public static UserApi getUserApiInstance(RestAdapter aRestAdapter) {
        return aRestAdapter.create(UserApi.class);
    }

    public static void setClientRetry(final RestAdapter.Builder aBuilder, final ApiCommon aClient, LanravoPreferences preferences) {
        // Each call builds a new OkHttp client, but Creator hands back the single shared
        // LanravoInterceptor, so its auth token and header values carry over between clients.
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.interceptors().add(new LanravoInterceptor.Creator().create());
        // retries are handled by LanravoInterceptor
        okBuilder.retryOnConnectionFailure(false);
        // Pinning applies only when preferences report a non-custom environment; each wildcard
        // host pattern is pinned to the same hash.
        if (!preferences.isCustomEnvironment()) {
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("*.tournament-api.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.ts.tournament-api.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.ts.staging.tournament-api.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .add("*.staging.tournament-api.example", "sha1/8EK6YGX9hI0X0XYgRMgkPedeTDo=")
                    .build();
            okBuilder.certificatePinner(certificatePinner);
        }
        // These limits apply to each attempt, so with the interceptor's retries and sleeps a whole
        // call can take well over 30 seconds.
        okBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okBuilder.readTimeout(30L, TimeUnit.SECONDS);
        okBuilder.writeTimeout(30L, TimeUnit.SECONDS);
        OkHttpClient client = okBuilder.build();
        // specify okHttpClient for httpLibrary:
        OkHttpClientProvider.replaceOkHttpClient(client);
        // Ok3Client adapts the OkHttp 3 client to the client interface Retrofit 1 expects.
        aBuilder.setClient(new Ok3Client(client));
    }
}
