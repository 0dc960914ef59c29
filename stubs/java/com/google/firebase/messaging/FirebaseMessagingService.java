// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (the old Firebase SDK cannot be had here).
package com.google.firebase.messaging;

import android.content.Intent;

import com.google.firebase.iid.FirebaseEventService;

/**
 * Started with the action MESSAGING_EVENT, it calls onMessageReceived with the intent's extras as
 * the message data, on a background thread, then stops itself.
 */
public class FirebaseMessagingService extends FirebaseEventService {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public FirebaseMessagingService() {
        super(ACTION_MESSAGING_EVENT);
    }

    @Override
    protected void onEvent(Intent intent) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
