/*
 * Tests MainActivity, the in-app browser. It covers the URL loaded at start, for push extras, deep
 * links and new intents, and how the WebViewClient routes custom schemes and video links. It also
 * covers the login cookie kept in APPINFO under LAST_COOKIE, the back key and menu items, the
 * JavaScript bridge registered as Android, and restoring after the process is gone. The
 * CustomWebView is found by walking the decor view, and started activities are read from the
 * application's shadow after idling the main looper.
 */
package com.DradeLio.webBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;
import com.sun.net.httpserver.HttpServer;
import com.zalnomex.freecharge.OhcInitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import browser.CustomWebView;

@RunWith(RobolectricTestRunner.class)
public class StartFlowBrowserTest {
	/**
	 * Starts made through the activity or through the application land in one queue of started
	 * intents, which next reads through the application's shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;

	private MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Idling lets work the activity posted while starting run before any test inspects the
		// page.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static CustomWebView webView(View view) {
		// Depth-first search that returns the first CustomWebView found, or null when the
		// hierarchy has none.
		if (view instanceof CustomWebView) return (CustomWebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CustomWebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	private CustomWebView webView() {
		return webView(controller.get().getWindow().getDecorView());
	}

	private String lastUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	private Intent next() {
		// Idles first, because some starts are posted instead of made at once. Returns null when
		// nothing was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void loadsStorePageWithTokenAndSavedCookie() {
		// A saved cookie string with two pairs, which starting the browser must put back into
		// CookieManager for the index URL.
		app.getSharedPreferences("APPINFO", Context.MODE_PRIVATE).edit().putString("LAST_COOKIE", "JSESSIONID=abc; autoLoginKey=k1").commit();
		// Cleared in finally, so the static token cannot reach other tests even when starting
		// fails.
		WeStoreApp.fcmToken = "tk";   // as the splash's token callback sets it
		try {
			start(new Intent(app, MainActivity.class));
		} finally {
			WeStoreApp.fcmToken = null;
		}
		// The token is appended with &token=, since the index URL already carries a query (it
		// contains appversion=1).
		assertEquals(WeStoreApp.httpsIndexUrl + "&token=tk", lastUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView().getSettings().getMixedContentMode());
		assertTrue(WeStoreApp.httpsIndexUrl.startsWith("https://") && WeStoreApp.httpsIndexUrl.contains("appversion=1"));
		String cookie = CookieManager.getInstance().getCookie(WeStoreApp.httpsIndexUrl);
		assertTrue(cookie.contains("JSESSIONID=abc") && cookie.contains("autoLoginKey=k1"));
		// Starting also records the first external files directory under storagePathKey.
		assertTrue(app.getExternalFilesDirs(null)[0].getPath().equals(
				app.getSharedPreferences("APPINFO", Context.MODE_PRIVATE).getString(WeStoreApp.storagePathKey, "")));
	}

	@Test
	public void opensPushAndLinkTargets() {
		// A cont_id extra opens the contents view page for that id.
		start(new Intent(app, MainActivity.class).putExtra("cont_id", "77"));
		assertEquals("https://m.filestore.example/mobile/contents_view.jsp?id=77", lastUrl());

		// The link's contents_id becomes id, and its other parameters are passed on re-encoded, so
		// the space becomes +.
		controller.newIntent(new Intent(app, MainActivity.class).setData(Uri.parse("wedisk://open?contents_id=55&c=a b")));
		assertEquals("https://m.filestore.example/mobile/contents_view.jsp?id=55&c=a+b", lastUrl());

		// An event_page extra is appended to the mobile base path.
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("event_page", "event.jsp"));
		assertEquals("https://m.filestore.example/mobile/event.jsp", lastUrl());

		// An etc extra is not loaded in the WebView; the URL becomes the data of a started intent.
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("etc", "https://other.example/page"));
		assertEquals("https://other.example/page", next().getDataString());
	}

	@Test
	public void routesSchemeLinks() {
		start(new Intent(app, MainActivity.class));
		WebViewClient client = shadowOf(webView()).getWebViewClient();

		// A true return keeps the WebView from loading the link. STOREGEBOX opens
		// InventoryActivity, and DOWNLOAD opens it with VIEW_ID 3.
		assertTrue(client.shouldOverrideUrlLoading(webView(), "wedisk://STOREGEBOX"));
		assertEquals(InventoryActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(client.shouldOverrideUrlLoading(webView(), "wedisk://DOWNLOAD"));
		assertEquals(3, next().getIntExtra("VIEW_ID", 0));
		// An intent: URL is parsed, and its scheme and path become the data of the started intent.
		assertTrue(client.shouldOverrideUrlLoading(webView(), "intent://scan/#Intent;scheme=zxing;package=com.scan;end"));
		assertEquals("zxing://scan/", next().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView(), "market://details?id=com.other"));
		assertEquals("market://details?id=com.other", next().getDataString());
		// An ordinary https page returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView(), "https://m.filestore.example/mobile/x.jsp"));
	}

	@Test
	public void videoLinkReadsTitleAndOpensPlayer() throws Exception {
		// The latch holds the server's answer, which lets the test prove the tap returns before
		// the page is served.
		CountDownLatch release = new CountDownLatch(1);
		AtomicReference<String> sentCookie = new AtomicReference<>();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/view", exchange -> {
			try {
				// Waits at most 5 s, so the handler still answers if the latch is never counted
				// down.
				release.await(5, TimeUnit.SECONDS);   // the page is slow; the tap must not wait for it
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Records the Cookie header, so the test can check which cookies went with the page
			// request.
			sentCookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
			// The title sits inside the contents_ttl element, and the player intent's title extra
			// must come from there.
			byte[] page = "<html><div id=contents_ttl><p>내 영화</p></div></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			CookieManager.getInstance().setCookie(WeStoreApp.httpsIndexUrl, "sid=1");
			// Besides a plain cookie, this sets one with an empty value and one whose value
			// contains an equals sign. Only tok=a=b is asserted, so a value holding = must survive
			// being passed on.
			CookieManager.getInstance().setCookie(WeStoreApp.httpsIndexUrl, "empty=");
			CookieManager.getInstance().setCookie(WeStoreApp.httpsIndexUrl, "tok=a=b");
			start(new Intent(app, MainActivity.class));
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The shadow WebView does not fetch this page. The request the server sees comes from
			// the app's handling of the tapped link, which reads the title from the current page.
			webView().loadUrl(base + "/view");
			// The .mp4 link is taken over at once, and the page fetch continues in the background.
			assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), base + "/movie.mp4?k=1&mp4"));
			assertNull(sentCookie.get());   // the tap came back before the page was served
			release.countDown();
			Intent player = null;
			// Polls about 5 s in all; each next call idles the looper so the posted player start
			// can run.
			for (int i = 0; i < 250 && player == null; i++) {
				player = next();
				if (player == null) Thread.sleep(20);
			}
			assertTrue(sentCookie.get().contains("tok=a=b"));
			// The intent carries type video/mp4, the last path segment without its query as
			// filename, and the page's title.
			assertEquals("video/mp4", player.getType());
			assertEquals("movie.mp4", player.getStringExtra("filename"));
			assertEquals("내 영화", player.getStringExtra("title"));
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void keepsAndClearsLoginCookie() {
		start(new Intent(app, MainActivity.class));
		WebViewClient client = shadowOf(webView()).getWebViewClient();
		CookieManager.getInstance().setCookie(WeStoreApp.httpsIndexUrl, "autoLoginKey=k2");
		// Finishing the index page saves that URL's current cookie string into LAST_COOKIE.
		client.onPageFinished(webView(), WeStoreApp.httpsIndexUrl);
		assertEquals("autoLoginKey=k2", app.getSharedPreferences("APPINFO", Context.MODE_PRIVATE).getString("LAST_COOKIE", ""));
		// A page with logout=Y empties LAST_COOKIE. The default null is not returned, which shows
		// the key is kept as an empty string.
		client.onPageFinished(webView(), "https://m.filestore.example/mobile/mobile_list_app.jsp?logout=Y");
		assertEquals("", app.getSharedPreferences("APPINFO", Context.MODE_PRIVATE).getString("LAST_COOKIE", null));
	}

	@Test
	public void menuAndBackTwiceOnListPage() {
		MainActivity activity = start(new Intent(app, MainActivity.class));
		// Menu item 1 opens the storage box.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(InventoryActivity.class.getName(), next().getComponent().getClassName());

		webView().loadUrl("https://m.filestore.example/mobile/mobile_list.jsp");
		// On the list page, the first back only shows the toast, and the second finishes the
		// activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("'뒤로' 버튼을 한번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bookSiteResultOpensBookList() {
		MainActivity activity = start(new Intent(app, MainActivity.class));
		shadowOf(activity).clickMenuItem(1);
		// Feeds the box's GO_BOOK_SITE result back in. The book list only loads after the activity
		// resumes again.
		shadowOf(activity).receiveResult(next(), 0, new Intent().putExtra("RETURN", "GO_BOOK_SITE"));
		controller.pause().resume();
		assertEquals("https://m.filestore.example/mobile/mobile_list.jsp?list_type=list&search_stat=none&sect=08&s_sub=01", lastUrl());
		// Menu item 3 asks for confirmation, and its positive button finishes the activity.
		shadowOf(activity).clickMenuItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bridgeAnswersAndActs() {
		MainActivity activity = start(new Intent(app, MainActivity.class));
		// The bridge is the object registered under the JavaScript name Android.
		MainActivity.WebBridge bridge = (MainActivity.WebBridge) shadowOf(webView()).getJavascriptInterface("Android");

		assertEquals(WeStoreApp.getUidOfPhone(), bridge.GetUniqueNumber());
		assertEquals(1, bridge.GetAppVersionName());
		String token = bridge.getToken();
		// getToken returns a token longer than 20 characters. It also posts a setToken call with
		// that same token to the page.
		assertTrue(token.length() > 20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:setToken('" + token + "')", lastUrl());
		WeStoreApp.fcmTokenHash = "h1";
		// verifyAndroid passes the static fcmTokenHash and L back to the page.
		bridge.verifyAndroid();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:ReceiveAndroidInfo('h1','L')", lastUrl());

		bridge.MyBookshelf();
		assertEquals(InventoryActivity.class.getName(), next().getComponent().getClassName());
		bridge.MyDownload();
		assertEquals(3, next().getIntExtra("VIEW_ID", 0));
		bridge.WifyConfigCall();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", next().getAction());
		bridge.WebUrlLink("https://other.example/");
		assertEquals("https://other.example/", next().getDataString());
		bridge.gotoStore();
		assertEquals("market://details?id=com.DradeLio", next().getDataString());

		app.getSharedPreferences("NotificationEnv", Context.MODE_PRIVATE).edit().putString("GCM_ID", "old").commit();
		// SetResetPushKey leaves GCM_ID as an empty string instead of removing it.
		bridge.SetResetPushKey();
		assertEquals("", app.getSharedPreferences("NotificationEnv", Context.MODE_PRIVATE).getString("GCM_ID", null));
		assertEquals("OK", bridge.clearCache());

		// OHCFreeChargeCall passes the device uid as uId and its argument as etc2.
		bridge.OHCFreeChargeCall("A");
		Intent ohc = next();
		assertEquals(OhcInitActivity.class.getName(), ohc.getComponent().getClassName());
		assertEquals(WeStoreApp.getUidOfPhone(), ohc.getStringExtra("uId"));
		assertEquals("A", ohc.getStringExtra("etc2"));

		// With activity checking on, starting an intent nothing can handle throws. The bridge's
		// link calls must then start nothing and leave the activity open.
		shadowOf(app).checkActivities(true);   // no app here opens these links
		bridge.MarketLink("market://details?id=com.other");
		bridge.WebUrlLink("https://other.example/");
		assertEquals(null, next());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void restoredBrowserKeepsSettingsAndGoesHome() {
		start(new Intent(app, MainActivity.class));
		// Gives the shadow WebView a history entry, so saving state has a page to keep.
		shadowOf(webView()).pushEntryToHistory(lastUrl());   // as a device's WebView keeps the page it loaded
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Building a new controller from the saved bundle mimics coming back after the process was
		// killed. The restored view must keep JavaScript and DOM storage on, and back must load
		// the index URL.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup(saved); // after the process was killed
		assertTrue(webView().getSettings().getJavaScriptEnabled() && webView().getSettings().getDomStorageEnabled());
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(lastUrl().startsWith(WeStoreApp.httpsIndexUrl));
	}
}
