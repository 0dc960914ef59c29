/*
 * Logs the outcome of a request and forwards it to an optional RequestHandler, passing null on
 * failure or on an empty response.
 */
package com.dalvivia.appkiosk.model.network;

import android.support.annotation.Nullable;

import com.dalvivia.appkiosk.model.utils.MyLog;

public class ResponseHandler<T> {

    private String TAG = "ResponseHandler";

    public interface RequestHandler<T> {
        void onComplete(@Nullable T result);
    }

    /**
     * A null result is logged as an error but still reported, so a given handler is called once
     * either way.
     */
    void handleCompletion(String method, @Nullable RequestHandler<T> handler, T result) {
        if (result != null) {
            MyLog.v(TAG, method + ": completed");
            if (handler != null)
                handler.onComplete(result);
        } else {
            MyLog.e(TAG, method + ": cannot complete request; response is null!");
            if (handler != null)
                handler.onComplete(null);
        }
    }

    /**
     * Failures carry no result, so handlers see null as their only error signal.
     */
    void handleFailure(String method, @Nullable RequestHandler<T> handler, Throwable throwable) {
        MyLog.e(TAG, method + ": exception raised - ", throwable);
        if (handler != null)
            handler.onComplete(null);
    }
}
