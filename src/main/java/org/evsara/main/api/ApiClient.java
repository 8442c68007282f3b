package org.evsara.main.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the barcode API.
 */
public class ApiClient {

    /**
     * A new client for each call, so a base URL saved in the settings counts at once. Every request
     * carries the token as a Bearer authorization, and callbacks run on the main thread.
     */
    public static Retrofit getClient(String baseUrl, final String token) {
        // header() replaces any Authorization the request already has instead of adding a second
        // one; a null token sends "Bearer null".
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + token).build());
            }
        }).build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit rejects a base URL without a trailing "/", and relative endpoint paths resolve
        // against it.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Retrofit delivers onResponse and onFailure through this executor, so
                        // callbacks may touch views.
                        mainHandler.post(command);
                    }
                })
                .build();
    }
}
