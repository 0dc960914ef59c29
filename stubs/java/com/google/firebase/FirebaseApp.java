// Stand-in for Firebase's com.google.firebase.FirebaseApp (the old Firebase SDK cannot be had here).
package com.google.firebase;

import android.content.Context;

import com.dalvivia.appkiosk.controller.Newsstand;

/**
 * The default app of the process. As Firebase's init provider does at process start, the app's
 * context (Newsstand.applicationContext) initializes it once it is set.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.applicationContext != app) instance = new FirebaseApp(app);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        Context app = Newsstand.applicationContext;
        if (app != null && (instance == null || instance.applicationContext != app)) instance = new FirebaseApp(app);
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
