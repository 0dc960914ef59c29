/*
 * Retrofit endpoint that fetches a list of OtherAppPojo for the given app id, relative to its base
 * URL.
 */
package com.dalvivia.appkiosk.model.network;

import com.dalvivia.appkiosk.model.network.pojo.OtherAppPojo;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface OtherAppsApiService {
    @GET("appList/{app_id}")
    Observable<List<OtherAppPojo>> getAppsList(@Path("app_id") String appId);
}
