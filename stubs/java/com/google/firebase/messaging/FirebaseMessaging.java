// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (the old Firebase SDK cannot be had here).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the topics subscribed to, in SharedPreferences under "topics".
 */
public class FirebaseMessaging {

    static final String PREFS = "com.google.firebase.messaging";
    private static final String TOPICS_PREFIX = "/topics/";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** A "/topics/" prefix is dropped, as Firebase does. */
    public void subscribeToTopic(String topic) {
        if (topic != null && topic.startsWith(TOPICS_PREFIX)) topic = topic.substring(TOPICS_PREFIX.length());
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
            if (topics.add(topic)) prefs.edit().putStringSet("topics", topics).commit();
        }
    }
}
