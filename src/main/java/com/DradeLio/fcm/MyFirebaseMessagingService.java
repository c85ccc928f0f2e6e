/*
 * Receives Firebase Cloud Messaging pushes and turns each one that has a notification payload into
 * a system notification that opens MainActivity. onMessageReceived takes the title, body and image
 * URL from the notification part, and the optional cont_id, event_page and etc keys from the data
 * map. It passes all of them to sendNotification. sendNotification makes sure the channel exists
 * on Android 8.0 and later, then builds the notification. It downloads the image for a big-picture
 * style when a URL is given, and attaches a PendingIntent that carries the non-empty data values
 * as extras. Every notification is posted with id 0, so a new push replaces the one still shown.
 */
package com.DradeLio.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.DradeLio.R;
import com.DradeLio.webBrowser.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService  extends FirebaseMessagingService {
    // Push 내용 수신시 동작 합수
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FCMTEST", "GET PUSH : " + remoteMessage.getFrom());

        // Empty strings, not null, are the defaults, so sendNotification can call length() on them
        // without null checks.
        String cont_id    = "";
        String event_page = "";
        String etc        = "";
        // Pushes without a notification payload, such as data-only messages, stop here and show
        // nothing, even if their data map holds cont_id or other keys.
        if (remoteMessage.getNotification() == null) {
            Log.d("FCMTEST", "GET PUSH getData is null");
            return;
        }

        Log.d("FCMTEST", "FCM getNotification : " + remoteMessage.getNotification().getBody());

        if ( remoteMessage.getData().size() > 0 ) {
            Log.d("FCMTEST", "FCM Get data found");

            // Each key is read only when present; a missing key keeps its empty default and is
            // later left out of the launch intent.
            if (remoteMessage.getData().containsKey("cont_id")) {
                cont_id = remoteMessage.getData().get("cont_id");
            }

            if (remoteMessage.getData().containsKey("event_page")) {
                event_page = remoteMessage.getData().get("event_page");
            }

            if (remoteMessage.getData().containsKey("etc")) {
                etc = remoteMessage.getData().get("etc");
            }
        }
        else {
            Log.d("FCMTEST", "FCM Get data not found");
        }

        String imageUrl = null;
        // A failure while reading the image URL is only logged; imageUrl stays null and the
        // notification is posted without a picture.
        try {
            if (remoteMessage.getNotification().getImageUrl() != null) {
                Log.d("FCMTEST", "GET IMAGE Url : " + remoteMessage.getNotification().getImageUrl());
                imageUrl = remoteMessage.getNotification().getImageUrl().toString();
            }
            else {
                Log.d("FCMTEST", "IMAGE null");
            }
        } catch (Exception ex) {
            Log.d("FCMTEST", "IMAGE PATH EXCEPTION : " + ex.getMessage());
        }

        sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), cont_id, event_page, etc, imageUrl);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("FCMTEST", "FCM Service : on New Token " + s);
    }

    // Push 에 대한 Notification  생성.
    private void sendNotification(String title, String body, String cont_id, String event_page, String etc, String imageUrl) {
        // The fallback Korean title and body are used when the push omits them, so the
        // notification never shows null text.
        if ( title == null ) title = "기본 제목";

        if ( body == null ) body = "기본 내용";

        Log.d("FCMTEST", "GET PUSH sendNotification : " + title + "/" + body);

        // 오레오 대응 버전
        String channelId = "1235";
        String channelDesc = "샘플앱 푸시";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0 (O), and there the sound, vibration, lights and
        // importance come from the channel, not from the builder. Creating a channel whose id
        // already exists does not change its importance or sound, so edits here reach only fresh
        // installs or a new channel id.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "샘플앱 푸시", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDesc);
            channel.enableLights(true);
            channel.enableVibration(true);

            // The pattern alternates off and on durations in milliseconds: wait 100, vibrate 200,
            // pause 100, vibrate 200.
            long[] vibration = {100, 200, 100, 200};
            channel.setVibrationPattern(vibration);

            channel.setSound(defaultSoundUri, null);
            // VISIBILITY_PRIVATE shows the notification on the lock screen but hides its content
            // there.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel);
        }

        // The builder uses the same channel id, so on O and above it takes its sound and vibration
        // from the channel set up above.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setAutoCancel(true);

        // Argb(투명도, R, G, B)
        notificationBuilder.setColor(Color.argb(255, 255, 255, 255));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentText(body);
        notificationBuilder.setSmallIcon(R.drawable.down_6); 						// push icon receiver
        notificationBuilder.setContentTitle(title);

        // Before O there is no channel, so sound and vibration are set on each notification
        // instead: a 500 ms delay, then a 500 ms buzz.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setVibrate(new long[]{500, 500});
        }

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is launched from a service context
        // rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only non-empty values become extras, so MainActivity must treat a missing extra as the
        // empty case.
        if(cont_id.length() > 0) {
            intent.putExtra("cont_id", cont_id);
            Log.d("FCMTEST", "GET PUSH sendNotification cont_id : " + cont_id);
        } else {
            Log.d("FCMTEST", "GET PUSH sendNotification cont_id null");
        }

        if (event_page.length() > 0) {
            intent.putExtra("event_page", event_page);
            Log.d("FCMTEST", "GET PUSH sendNotification event_page : " + event_page);
        } else {
            Log.d("FCMTEST", "GET PUSH sendNotification event_page null");
        }

        if (etc.length() > 0) {
            intent.putExtra("etc", etc);
            Log.d("FCMTEST", "GET PUSH sendNotification etc : " + etc);
        } else {
            Log.d("FCMTEST", "GET PUSH sendNotification etc null");
        }


        // The image is fetched synchronously before posting; any network or decode exception is
        // logged and the notification goes out as plain text.
        if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
            try {

                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

                Log.d("FCMTEST", "SET PUSH IMAGE " + imageUrl);
            } catch (Exception ex) {
                Log.d("FCMTEST", "SET PUSH IMAGE Exception : " + ex.getMessage());
            }
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, every push reuses one PendingIntent and
        // overwrites its extras, which matches the single notification id. Android 12 (S) and
        // later require an explicit mutability flag, so FLAG_MUTABLE is added there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(0, notificationBuilder.build());
    }

}
