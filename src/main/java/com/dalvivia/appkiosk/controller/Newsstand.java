/*
 * Sets up the application process: crash handling, crash reporting, image loading and the Realm
 * database, which is test-opened once. An uncaught exception is logged and reported, then
 * handleRuntimeException decides whether to relaunch the app at the splash screen or pass the
 * exception to the previous default handler. The crash count and the time of the last crash are
 * kept in the "Kiosk" preferences, so the decision holds across the process exit. Under memory
 * pressure, onTrimMemory may call into AppMonitoring.
 */
package com.dalvivia.appkiosk.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.SplashActivity;
import com.dalvivia.appkiosk.model.utils.AppMonitoring;
import com.dalvivia.appkiosk.model.utils.MyLog;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

public class Newsstand extends MultiDexApplication {

    private static final String TAG = "AppCrash";

    public static Context applicationContext = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup handler for uncaught exceptions.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first, so that when a restart is refused the
        // exception still reaches it and the normal crash path runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            MyLog.e(TAG, "", e);
            Crashlytics.logException(e);
            if (!handleRuntimeException()) {
                defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });


        Fabric.with(this, new Crashlytics());
        System.out.println("NewsstandC onCreate");
        ViewTarget.setTagId(R.id.glide_request);
        // Kept in a static field that any class can read; it is set only here, so it stays null
        // until onCreate runs.
        Newsstand.applicationContext = getApplicationContext();

        Realm.init(applicationContext);
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .build();
        Realm.setDefaultConfiguration(realmConfig);

        Fresco.initialize(this);
        try {
            // The default realm is opened once at startup to test it, then closed. If that throws,
            // the realm file is deleted so later opens start from an empty database, and stored
            // data is lost.
            Realm.getDefaultInstance().close();
        } catch (Exception e) {
            e.printStackTrace();
            Realm.deleteRealm(realmConfig);
        }
    }

    // Restarts the app after a crash, unless it has crashed three times in quick succession.
    @SuppressLint("ApplySharedPref")
    private boolean handleRuntimeException() {
        // Example of the 60-second window: crashes at 100 s (no earlier time), 130 s and 150 s
        // raise the count to 1, 2 and 3. The first two restart the app and the third returns
        // false. A crash more than 60 s after the previous one resets the count to 0 and restarts.
        SharedPreferences sharedPreferences = getSharedPreferences("Kiosk", MODE_PRIVATE);
        int restartOnCrashCount = sharedPreferences.getInt("RESTART_ON_CRASH_COUNT", 0);
        int lastTimeSeconds = sharedPreferences.getInt("RESTART_ON_CRASH_TIME", 0);
        int currentTimeSeconds = (int) (System.currentTimeMillis() / 1000);

        // commit() writes synchronously. This matters because System.exit follows, and a pending
        // asynchronous write could be lost.
        sharedPreferences
                .edit()
                .putInt("RESTART_ON_CRASH_TIME",
                        currentTimeSeconds)
                .commit();

        if (lastTimeSeconds == 0 || currentTimeSeconds
                - lastTimeSeconds <= 60) {
            sharedPreferences
                    .edit()
                    .putInt("RESTART_ON_CRASH_COUNT",
                            ++restartOnCrashCount).commit();
            // The count is not reset here, so further crashes within 60 s of each other keep
            // returning false.
            if (restartOnCrashCount >= 3) {
                return false;
            }

        } else {
            sharedPreferences.edit().putInt("RESTART_ON_CRASH_COUNT", 0).commit();
        }

        Intent intent = SplashActivity.newInstance(getApplicationContext());
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // The process is killed right after the launch request, so the splash activity comes up in
        // a new process.
        System.exit(1);
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        // Runs only when the static sawUnitRaet flag is set. pausePostIgnore(true) is called only
        // when onPausePostNotEmail and onPausePostFinish both return false.
        if (AppMonitoring.sawUnitRaet) {
            AppMonitoring appMonitoring = AppMonitoring.create(this);
            if (!appMonitoring.onPausePostNotEmail() && !appMonitoring.onPausePostFinish()) {
                appMonitoring.pausePostIgnore(true);
            }
        }
        super.onTrimMemory(level);
    }
}
