// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging), which gets push tokens
// and topic subscriptions only through Google Play services on a device and Firebase's servers. This one makes a
// token for this install (kept in the app's preferences) and keeps the subscribed topics there; the Tasks it returns
// are the real play-services-tasks ones.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging_standin";
    private static FirebaseMessaging instance;

    private String token;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        // No FirebaseApp is needed here, while firebase-messaging's getInstance throws
        // IllegalStateException when the default FirebaseApp has not been initialized.
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    private static SharedPreferences prefs() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized Task<String> getToken() {
        SharedPreferences sp = prefs();
        if (token == null && sp != null) token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            if (sp != null) sp.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // Only a null or empty name is refused here; firebase-messaging also refuses names that do
        // not match [a-zA-Z0-9-_.~%]{1,900}.
        if (topic == null || topic.isEmpty()) {
            source.setException(new IllegalArgumentException("Invalid topic name: " + topic));
            return source.getTask();
        }
        SharedPreferences sp = prefs();
        if (sp != null) topics.addAll(sp.getStringSet("topics", new HashSet<>()));
        topics.add(topic);
        if (sp != null) sp.edit().putStringSet("topics", new HashSet<>(topics)).apply();
        source.setResult(null);
        return source.getTask();
    }
}
