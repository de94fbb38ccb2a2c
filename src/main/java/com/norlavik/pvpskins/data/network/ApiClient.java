/*
 * Builds and caches the one Retrofit instance that the app's service calls are created from.
 * getApiClient builds it on first use, and updateClient rebuilds it, so a change to the
 * skins.api.url system property takes effect only after updateClient runs. Gson is lenient, and
 * every request passes through TokenInterceptor with 8 s connect and read timeouts.
 */
package com.norlavik.pvpskins.data.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private static final long TIMEOUT_SECONDS = 8;
    /**
     * updateClient replaces this, but services already created from the old instance keep its base
     * URL and client.
     */
    private static Retrofit retrofit;
    /**
     * System property that points the client at another server, such as the stub on this machine.
     */
    public static final String BASE_URL_SETTING = "skins.api.url";

    public static Retrofit getApiClient() {
        if (retrofit == null) {
            updateClient();
        }
        return retrofit;
    }

    public static void updateClient() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new TokenInterceptor())
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_SETTING, "https://www.skins.example/"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

}
