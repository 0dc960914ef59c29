package com.dalvivia.appkiosk.model.data_access_layer.managers;

import com.dalvivia.appkiosk.model.utils.MyLog;

import io.realm.Realm;

import rx.functions.Action1;

/**
 * Base for the managers; runs Realm writes on the calling thread's default instance.
 */
public class RealmHelper {

    RealmHelper() {
    }

    /**
     * If a transaction is already open on this thread, the function runs inside it, and that
     * transaction is committed here. When the function throws, the transaction is cancelled, so
     * none of its writes stay; the exception is logged and swallowed, so callers never learn of
     * a failure.
     */
    void executeTransaction(Action1<Realm> function) {
        try {
            Realm realm = Realm.getDefaultInstance();
            if (null != realm) {
                try {
                    if (!realm.isInTransaction())
                        realm.beginTransaction();
                    if (realm.isInTransaction() && !realm.isClosed()) {
                        function.call(realm);
                    }
                    if (realm.isInTransaction())
                        realm.commitTransaction();
                } catch (Exception e) {
                    if (realm.isInTransaction())
                        realm.cancelTransaction();
                    MyLog.e("RealmException", e);
                } finally {
                    // Releases the reference taken by getDefaultInstance above.
                    if (!realm.isClosed()) {
                        realm.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
