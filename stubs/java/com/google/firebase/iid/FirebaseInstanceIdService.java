// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (the old Firebase SDK cannot be had here).
package com.google.firebase.iid;

import android.content.Intent;

/**
 * Started with the action INSTANCE_ID_EVENT, it calls onTokenRefresh on a background thread, then
 * stops itself.
 */
public class FirebaseInstanceIdService extends FirebaseEventService {

    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    public FirebaseInstanceIdService() {
        super(ACTION_INSTANCE_ID_EVENT);
    }

    @Override
    protected void onEvent(Intent intent) {
        onTokenRefresh();
    }

    public void onTokenRefresh() {
    }
}
