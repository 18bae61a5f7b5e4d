package com.calnovia.mfcm.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;

public class ServiceGenerator {
    // Retrofit needs a base URL; the app's calls pass full URLs (@Url), which replace it.
    private static final String BASE_URL = "https://dev-app.example/";

    public static <S> S createService(Class<S> serviceClass) {
        // Callbacks run on the main thread, as Retrofit does on a device, since they update the
        // screen.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .callbackExecutor(mainHandler::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
