/*
 * Handles Firebase instance-id tokens: on refresh the new token goes to UserDataManager on the
 * main thread, and a static helper subscribes the app to the global messaging topic. Logs state
 * only whether a token exists, never its value.
 */
package com.dalvivia.appkiosk.controller.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.utils.MyLog;

public class FirebaseInstanceTokenService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    private static void sendRegistrationToServer(String token) {
    }

    /**
     * Reads the current token only to log whether one exists, then subscribes to the
     * "/topics/global" topic.
     */
    public static void sendPushTokenAndSubscribe(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        MyLog.d(TAG, "Token: " + (token != null ? "received" : "null"));

        FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + "global");
    }

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        MyLog.d(TAG, "Refreshed token: " + (token != null ? "received" : "null"));

        // UserDataManager is updated from the main looper rather than the thread this callback
        // runs on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> UserDataManager.getInstance().updatePushToken(token));
    }
}
