/*
 * Fetches a list of other apps from the side server and replaces every stored OtherAppObject with
 * the new list, picking one logo per app to suit the screen density. The density is read once,
 * before the request is made. The callback maps each result through OtherAppObject.fromPojo and
 * then writes the list in a single transaction through executeTransaction. getOtherApps returns
 * the stored rows as live results, while getOtherAppsCount counts them on a Realm that it closes
 * itself.
 */
package com.dalvivia.appkiosk.model.data_access_layer.managers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.model.data_access_layer.OtherAppObject;
import com.dalvivia.appkiosk.model.network.SideServerCommunicator;
import com.dalvivia.appkiosk.model.network.pojo.OtherAppPojo;
import com.dalvivia.appkiosk.model.utils.SimpleCompletionBlock;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class OtherAppsManager extends RealmHelper {


    private OtherAppsManager() {
    }

    public static OtherAppsManager getInstance() {
        return OtherAppsManager.SingletonHolder.HOLDER_INSTANCE;
    }

    public void requestOtherApps(@Nullable SimpleCompletionBlock completionBlock) {
        WindowManager wm = (WindowManager) Newsstand.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // densityDpi holds the exact density value, so only ldpi, mdpi and hdpi screens get img1
        // to img3; xhdpi and above, and in-between values such as DENSITY_TV, fall through to
        // img4.
        int density = metrics.densityDpi;
        List<OtherAppObject> otherAppObjectList = new ArrayList<>();
        SideServerCommunicator.getInstance().getOtherApps("other kiosk android news kz ", object -> {
                    // A null response leaves the stored apps untouched, but the completion block
                    // still runs.
                    if (object != null) {
                        for (OtherAppPojo pojo : object) {
                            String logo;
                            switch (density) {
                                case DisplayMetrics.DENSITY_LOW://ldpi - img1
                                    logo = pojo.getImg1();
                                    break;
                                case DisplayMetrics.DENSITY_MEDIUM://mdpi - img2
                                    logo = pojo.getImg2();
                                    break;
                                case DisplayMetrics.DENSITY_HIGH://hdpi - img3
                                    logo = pojo.getImg3();
                                    break;
                                default://any other density - img4
                                    logo = pojo.getImg4();
                                    break;
                            }
                            otherAppObjectList.add(OtherAppObject.fromPojo(pojo, logo));
                        }
                        // The delete and the insert share one transaction, so if the write fails
                        // the previous list stays stored.
                        executeTransaction(realm -> {
                            realm.where(OtherAppObject.class).findAll().deleteAllFromRealm();
                            realm.copyToRealm(otherAppObjectList);
                        });
                    }
                    if (completionBlock != null) {
                        completionBlock.onComplete();
                    }
                }
        );
    }

    @NonNull
    public RealmResults<OtherAppObject> getOtherApps() {
        // Live results on the calling thread's default Realm, which this method does not close.
        return Realm.getDefaultInstance().where(OtherAppObject.class).findAll();
    }

    public long getOtherAppsCount() {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(OtherAppObject.class).count();
        realm.close();
        return count;
    }

    private static class SingletonHolder {
        public static final OtherAppsManager HOLDER_INSTANCE = new OtherAppsManager();
    }
}
