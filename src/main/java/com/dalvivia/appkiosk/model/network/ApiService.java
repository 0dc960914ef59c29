/*
 * Declares the backend's HTTP endpoints for Retrofit, which builds an implementation of this
 * interface. Each method returns an RxJava Observable that performs the request when subscribed
 * and emits the parsed body. Paths that begin with a slash resolve against the host root of the
 * base URL, the ones without one resolve under the base URL's path, and full URLs bypass the base
 * URL. Bodies are serialized, and responses parsed into the named pojo types, by the converter the
 * Retrofit instance is built with.
 */
package com.dalvivia.appkiosk.model.network;

import com.dalvivia.appkiosk.model.network.pojo.AdPojo;
import com.dalvivia.appkiosk.model.network.pojo.AuthPojo;
import com.dalvivia.appkiosk.model.network.pojo.AuthResultPojo;
import com.dalvivia.appkiosk.model.network.pojo.BookmarkPojo;
import com.dalvivia.appkiosk.model.network.pojo.CategoryPojo;
import com.dalvivia.appkiosk.model.network.pojo.CategorySenderPojo;
import com.dalvivia.appkiosk.model.network.pojo.ConfigAppPogo;
import com.dalvivia.appkiosk.model.network.pojo.DeletedBookmarksPojo;
import com.dalvivia.appkiosk.model.network.pojo.FeedPojo;
import com.dalvivia.appkiosk.model.network.pojo.SearchPojo;
import com.dalvivia.appkiosk.model.network.pojo.SitePojo;
import com.dalvivia.appkiosk.model.network.pojo.SypexgeoPojo;
import com.dalvivia.appkiosk.model.network.pojo.TokenPojo;
import com.dalvivia.appkiosk.model.network.pojo.responses.HashsumServerResponse;
import com.dalvivia.appkiosk.model.network.pojo.responses.IdServerResponse;
import com.dalvivia.appkiosk.model.network.pojo.responses.ServerResponse;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiService {

    @POST("/api/user/auth")
    Observable<AuthResultPojo> auth(@Body AuthPojo body);

    /**
     * No leading slash, so this is appended to the base URL's path rather than to the host root.
     */
    @GET("ad")
    Observable<ServerResponse<AdPojo>> getAds();

    @GET("/api/category/{categoryId}/feed")
    Observable<HashsumServerResponse<FeedPojo>> getFeed(@Path("categoryId") String categoryId);

    @GET("/api/category/{idPublicVk}/vkGroup")
    Observable<ServerResponse<FeedPojo>> getFeedByPublicVkId(@Path("idPublicVk") String idPublicVk);

    /**
     * The channel id is sent as the site query parameter; for example, passing x requests
     * /parser/site?site=x.
     */
    @GET("/parser/site")
    Observable<ServerResponse<FeedPojo>> getFeedByYoutubeId(@Query("site") String idYoutubeChannel);

    @GET("/category/objects/{categoryId}/checkUpdate.json")
    Observable<HashsumServerResponse> getFeedUpdate(@Path("categoryId") String categoryId);

    @GET("/api/category")
    Observable<ServerResponse<CategoryPojo>> getCategories();

    @POST("/api/bookmark/migrate")
    Observable<ServerResponse> migrateBookmarks(@Body List<BookmarkPojo> bookmarks);

    @GET("/api/bookmark")
    Observable<ServerResponse<BookmarkPojo>> getBookmarks();

    @PUT("/api/user/pushToken")
    Observable<ServerResponse> pushToken(@Body TokenPojo token);

    /**
     * Full URL, so this request goes to an external host rather than the backend.
     */
    @GET("http://api.sypexgeo.net/json/")
    Observable<SypexgeoPojo> getSypexGeoCountry();

    @GET("/api/site/search")
    Observable<ServerResponse<SearchPojo>> searchSite(@Query("query") String query);

    /**
     * The bundle id fills the file name in this full URL, so the config comes from a separate
     * host.
     */
    @GET("https://config-project.example/{bundleId}.json")
    Observable<ConfigAppPogo> getNetConfig(@Path("bundleId") String bundleId);

    @POST("/api/bookmark/create")
    Observable<IdServerResponse> createBookmark(@Body BookmarkPojo bookmark);

    @HTTP(method = "DELETE", path = "/api/bookmark", hasBody = true)
    Observable<ServerResponse> deleteBookmarks(@Body DeletedBookmarksPojo bookmarks);

    @PUT("/api/category/reorder")
    Observable<ServerResponse> reorderCategories(@Body CategorySenderPojo category);

    @PUT("/api/site")
    Observable<ServerResponse> updateSites(@Body CategoryPojo sites);

    @POST("/api/category/migrateShowcase")
    Observable<ServerResponse> migrateShowcase(@Body List<SitePojo> sites);

    @POST("/category/{categoryId}")
    Observable<IdServerResponse> addSite(@Path("categoryId") String categoryId, @Body SitePojo currentlySelectedSite);

    /**
     * Relative path like getAds; both segments are filled from the arguments and URL-encoded.
     */
    @DELETE("category/{categoryId}/{siteId}")
    Observable<ServerResponse> deleteSite(@Path("categoryId") String categoryId, @Path("siteId") String siteId);

}
