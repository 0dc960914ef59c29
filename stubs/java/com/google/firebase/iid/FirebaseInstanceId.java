// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the old Firebase SDK cannot be had here).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * The push token of this install: made once (a random UUID), kept in SharedPreferences. Making it
 * starts the app's INSTANCE_ID_EVENT service, as Firebase does when the first token arrives.
 */
public class FirebaseInstanceId {

    static final String PREFS = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public String getToken() {
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_TOKEN, null);
            if (token != null) return token;
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        try {
            context.startService(new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                    .setPackage(context.getPackageName()));
        } catch (RuntimeException e) {
            Log.w("FirebaseInstanceId", "Token refresh service not started", e);
        }
        return token;
    }
}
