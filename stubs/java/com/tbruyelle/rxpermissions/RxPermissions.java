// Stand-in for RxPermissions 0.8 (com.tbruyelle.rxpermissions, RxJava 1 API), which cannot be had here:
// answers from the permissions the app holds now and shows no dialog.
package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;

public class RxPermissions {

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new RxPermissions(app != null ? app : context);
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Emits once, on subscription: true when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.defer(() -> {
            for (String permission : permissions) {
                if (!isGranted(permission)) return Observable.just(false);
            }
            return Observable.just(true);
        });
    }
}
