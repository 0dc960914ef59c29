/*
 * Fetches the list of other apps for a given app id from a second host. The service is built and
 * run with ServerCommunicator's helpers, so it shares the redirect client and delivers on the main
 * thread.
 */
package com.dalvivia.appkiosk.model.network;

import com.dalvivia.appkiosk.model.network.pojo.OtherAppPojo;

import java.util.List;

/**
 * Client of the host that lists the maker's other apps.
 */
public class SideServerCommunicator {

    private static final String BASE_URL = "https://apps-host.example/";

    /**
     * Built once with the instance, on the fixed BASE_URL; setApiDomin does not affect it.
     */
    private final OtherAppsApiService apiService = ServerCommunicator.create(BASE_URL, OtherAppsApiService.class);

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
