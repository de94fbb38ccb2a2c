package com.norlavik.pvpskins.data.network;

import com.norlavik.pvpskins.data.managers.PreferencesManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the stored API key to every request; with none stored ("null") the request goes as it is.
 */
public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String apiKey = PreferencesManager.getInstance().getApiKey();
        if (!"null".equals(apiKey)) {
            request = request.newBuilder().header("api_key", apiKey).build();
        }
        return chain.proceed(request);
    }
}
