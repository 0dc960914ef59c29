package com.dalvivia.appkiosk.model.network;

import com.dalvivia.appkiosk.model.network.pojo.OtherAppPojo;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the host that lists the maker's other apps.
 */
public class SideServerCommunicator {

    private static final String BASE_URL = "https://apps-host.example/";

    private final OtherAppsApiService apiService = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(HostRedirect.CLIENT)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(OtherAppsApiService.class);

    private SideServerCommunicator() {
    }

    public static SideServerCommunicator getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    public void getOtherApps(String appId, ResponseHandler.RequestHandler<List<OtherAppPojo>> handler) {
        ServerCommunicator.request("getOtherApps", apiService.getAppsList(appId), handler);
    }

    private static class SingletonHolder {
        public static final SideServerCommunicator HOLDER_INSTANCE = new SideServerCommunicator();
    }
}
