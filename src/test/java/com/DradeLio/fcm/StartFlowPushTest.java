/*
 * Feeds hand-built RemoteMessage bundles to MyFirebaseMessagingService.onMessageReceived and
 * checks what reaches NotificationManager. The first test serves an 8x8 PNG from a local
 * HttpServer as the notification image. It then checks the title, body and picture, and that
 * tapping opens MainActivity carrying cont_id. The second test sends only a data key and expects
 * no notification.
 */
package com.DradeLio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.DradeLio.webBrowser.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class StartFlowPushTest {

	@Test
	public void notificationPushShowsTitleTextPictureAndOpensContent() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 8x8 bitmap is compressed to PNG bytes, which the handler serves with their exact
		// length.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 picks a free port, which is read back when the image URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		Bundle push = new Bundle();
		// The gcm.notification.* keys are what RemoteMessage reads for the notification's title,
		// body and image, so this message carries a notification part as well as data.
		push.putString("from", "/topics/news");
		push.putString("gcm.notification.title", "새 소식");
		push.putString("gcm.notification.body", "본문");
		push.putString("gcm.notification.image", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
		push.putString("cont_id", "42");
		// The server stops as soon as onMessageReceived returns, so the picture assertion holds
		// only if the image is fetched during that call.
		try {
			service.onMessageReceived(new RemoteMessage(push));
		} finally {
			server.stop(0);
		}

		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("새 소식", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("본문", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Either picture extra is accepted, whichever one the notification style stores.
		assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE) || n.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
		// getSavedIntent returns the Intent held inside the tap PendingIntent.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("42", tap.getStringExtra("cont_id"));
	}

	@Test
	public void dataOnlyPushShowsNothing() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		Bundle push = new Bundle();
		// Without any gcm.notification key the message has no notification part, and nothing may
		// be posted.
		push.putString("cont_id", "42");
		service.onMessageReceived(new RemoteMessage(push));
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
