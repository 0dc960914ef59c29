package com.dalvivia.appkiosk.model.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one setting that points the app at another server: when the Java system property
 * appkiosk.server holds an address (e.g. http://127.0.0.1:8080), every request of the clients built
 * here goes to that scheme, host and port, keeping its path and query. Unset, requests go to the
 * hosts the code names. The property is read on each request.
 */
final class HostRedirect implements Interceptor {

    static final String PROPERTY = "appkiosk.server";

    /**
     * The OkHttp client shared by ServerCommunicator, SideServerCommunicator and VKCommunicator.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(new HostRedirect()).build();

    private HostRedirect() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String server = System.getProperty(PROPERTY);
        HttpUrl target = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        if (target == null) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
