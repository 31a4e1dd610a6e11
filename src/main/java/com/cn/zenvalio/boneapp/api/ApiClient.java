package com.cn.zenvalio.boneapp.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * The server's address, the one setting for it: the system property "server.url" points the
     * app at another server, as the tests and the start do at the stand-in.
     */
    public static final String BASE_URL = System.getProperty("server.url", "https://www.vendor.example/app/");
    /** Where the model files, images and the update's files lie. */
    public static final String MODELS_URL = BASE_URL + "models/";
    private static Retrofit retrofit;

    public static Retrofit getApiClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
