/*
 * Gives the rest of the app one lazily created instance that wraps a Retrofit ApiService. Each
 * call either hands back a cold observable moved to the io scheduler and the main thread by
 * onMain, or subscribes at once through request, which routes the result or error to a
 * ResponseHandler together with a label. The static create, onMain and request are also used by
 * the other communicators, so all of them share one OkHttp client and one threading rule.
 */
package com.dalvivia.appkiosk.model.network;

import com.dalvivia.appkiosk.BuildConfig;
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

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The app's backend client. Until setApiDomin is given the config's domain, the ApiService is
 * built on the config host, the only backend host the code names (the config and geolocation
 * calls use absolute URLs anyway). Requests run on the io scheduler; callbacks and the returned
 * observables deliver on the main thread, where the callers touch Realm and views.
 */
public class ServerCommunicator {

    private static final String DEFAULT_BASE_URL = "https://config-project.example/";

    /**
     * volatile because setApiDomin may swap the service on one thread while requests read it on
     * another; each method reads it once, when it builds its call.
     */
    private volatile ApiService apiService;

    private ServerCommunicator() {
        setApiDomin(DEFAULT_BASE_URL);
    }

    public static ServerCommunicator getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Rebuilds the ApiService on the given base URL; later requests go there.
     */
    public void setApiDomin(String domin) {
        // Calls and observables already built keep the old service. The base URL must end in a
        // slash, or Retrofit rejects it.
        apiService = create(domin, ApiService.class);
    }

    /**
     * A Retrofit service on the given base URL, on the shared client (HostRedirect), with Gson and
     * RxJava 1 observables. The other communicators build theirs here too.
     */
    static <T> T create(String baseUrl, Class<T> service) {
        // A new Retrofit is built on every call, but the OkHttp client is shared, so HostRedirect
        // applies to every service made here.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HostRedirect.CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(service);
    }

    static <T> Observable<T> onMain(Observable<T> observable) {
        // subscribeOn puts the HTTP call on an io thread and observeOn brings each result back to
        // the main thread; nothing is sent until someone subscribes.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs the request and hands its result, or null on failure, to the handler through
     * ResponseHandler.
     */
    static <T> void request(String method, Observable<T> observable, ResponseHandler.RequestHandler<T> handler) {
        // A fresh ResponseHandler is made for each request, and the method string is only passed
        // on to it.
        ResponseHandler<T> responseHandler = new ResponseHandler<>();
        // Subscribes right away, so the request starts at once; the subscription is not kept or
        // returned.
        onMain(observable).subscribe(
                result -> responseHandler.handleCompletion(method, handler, result),
                throwable -> responseHandler.handleFailure(method, handler, throwable));
    }

    public Observable<ConfigAppPogo> getNetConfig() {
        return onMain(apiService.getNetConfig(BuildConfig.APPLICATION_ID));
    }

    public void auth(AuthPojo authPojo, ResponseHandler.RequestHandler<AuthResultPojo> handler) {
        // Each handler method passes a fixed label naming the call, together with the service
        // call, to request.
        request("auth", apiService.auth(authPojo), handler);
    }

    public void getSypexgeoCountry(ResponseHandler.RequestHandler<SypexgeoPojo> handler) {
        request("getSypexgeoCountry", apiService.getSypexGeoCountry(), handler);
    }

    public void pushToken(TokenPojo token, ResponseHandler.RequestHandler<ServerResponse> handler) {
        request("pushToken", apiService.pushToken(token), handler);
    }

    public void getCategoryFeed(String categoryId, ResponseHandler.RequestHandler<HashsumServerResponse<FeedPojo>> handler) {
        request("getCategoryFeed", apiService.getFeed(categoryId), handler);
    }

    /**
     * Unlike the handler methods, these return the observable; the request runs only when the
     * caller subscribes, and once per subscription.
     */
    public Observable<ServerResponse<FeedPojo>> getFeedByPublicVkId(String idPublicVk) {
        return onMain(apiService.getFeedByPublicVkId(idPublicVk));
    }

    public Observable<ServerResponse<FeedPojo>> getFeedByYoutubeId(String youtubeId) {
        return onMain(apiService.getFeedByYoutubeId(youtubeId));
    }

    public void getCategories(ResponseHandler.RequestHandler<ServerResponse<CategoryPojo>> handler) {
        request("getCategories", apiService.getCategories(), handler);
    }

    public void migrateShowcase(List<SitePojo> sites, ResponseHandler.RequestHandler<ServerResponse> handler) {
        request("migrateShowcase", apiService.migrateShowcase(sites), handler);
    }

    public void updateSites(CategoryPojo category, ResponseHandler.RequestHandler<ServerResponse> handler) {
        request("updateSites", apiService.updateSites(category), handler);
    }

    public void reorderCategotys(CategorySenderPojo categories, ResponseHandler.RequestHandler<ServerResponse> handler) {
        // The label given to ResponseHandler is "reorderCategories", not this method's name.
        request("reorderCategories", apiService.reorderCategories(categories), handler);
    }

    public void searchSite(String query, ResponseHandler.RequestHandler<ServerResponse<SearchPojo>> handler) {
        request("searchSite", apiService.searchSite(query), handler);
    }

    public void createBookmark(BookmarkPojo bookmark, ResponseHandler.RequestHandler<IdServerResponse> handler) {
        request("createBookmark", apiService.createBookmark(bookmark), handler);
    }

    public void deleteBookmarks(DeletedBookmarksPojo bookmarks, ResponseHandler.RequestHandler<ServerResponse> handler) {
        request("deleteBookmarks", apiService.deleteBookmarks(bookmarks), handler);
    }

    public void migrateBookmarks(List<BookmarkPojo> bookmarks, ResponseHandler.RequestHandler<ServerResponse> handler) {
        request("migrateBookmarks", apiService.migrateBookmarks(bookmarks), handler);
    }

    public void getBookmarks(ResponseHandler.RequestHandler<ServerResponse<BookmarkPojo>> handler) {
        request("getBookmarks", apiService.getBookmarks(), handler);
    }

    private static class SingletonHolder {
        /**
         * Holder idiom: the JVM creates the instance on the first getInstance call, exactly once
         * even with concurrent callers, when the holder class initialises.
         */
        public static final ServerCommunicator HOLDER_INSTANCE = new ServerCommunicator();
    }
}
