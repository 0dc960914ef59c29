// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (the old Firebase SDK cannot be had here).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started with the action INSTANCE_ID_EVENT, it calls onTokenRefresh on a background thread, then
 * stops itself.
 */
public class FirebaseInstanceIdService extends Service {

    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Firebase-InstanceIdService");
        t.setDaemon(true);
        return t;
    });

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        EXECUTOR.execute(() -> {
            try {
                onTokenRefresh();
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
            }
        });
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
