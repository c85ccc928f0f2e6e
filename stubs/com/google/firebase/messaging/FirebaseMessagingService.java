// Stand-in for firebase-messaging's FirebaseMessagingService: a Service that takes a push delivered as a
// com.google.firebase.MESSAGING_EVENT intent (the push's fields as extras), builds the RemoteMessage from them and
// hands it to onMessageReceived on a worker thread, as the real service does off the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            final RemoteMessage message = new RemoteMessage(intent.getExtras());
            // Each push gets a thread of its own, so two pushes can be handled at once;
            // firebase-messaging runs them in turn on one worker thread.
            new Thread(() -> {
                onMessageReceived(message);
                stopSelf(startId);
            }).start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
