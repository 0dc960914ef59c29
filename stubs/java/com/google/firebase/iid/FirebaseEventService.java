// Shared part of the stand-ins for Firebase's FirebaseInstanceIdService and FirebaseMessagingService (the old Firebase SDK cannot be had here).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started with its action, the service hands the intent to onEvent on a background thread, then
 * stops itself. Any other start only stops it.
 */
public abstract class FirebaseEventService extends Service {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Firebase-EventService");
        t.setDaemon(true);
        return t;
    });

    private final String action;

    protected FirebaseEventService(String action) {
        this.action = action;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !action.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        EXECUTOR.execute(() -> {
            try {
                onEvent(intent);
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
            }
        });
        return START_NOT_STICKY;
    }

    protected abstract void onEvent(Intent intent);
}
