/*
 * Runs the app's update download end to end under Robolectric, against a local JDK HttpServer
 * whose address reaches the app through the filestore.updateServer system property. Both tests go
 * through confirmUpdate, which opens MainActivity and triggers the update from the WebView's
 * bridge. One test then polls for the install intent and compares the saved bytes with those
 * served; the other serves nothing and waits for the progress dialog to close. stopServer runs
 * after each test to clear the property and stop the server.
 */
package updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.DradeLio.webBrowser.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartFlowUpdaterTest {
	private final byte[] apk = new byte[5000];
	private HttpServer server;

	/** Serves the APK of version 7 (or nothing) on 127.0.0.1, asks for it through the store page's bridge and confirms it. */
	private Activity confirmUpdate(boolean serveApk) throws Exception {
		// The cast (byte) i wraps, so the 5000 bytes run 0..127, then -128..-1, and repeat; a
		// truncated or shifted file then fails the byte check.
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		// Port 0 asks the system for a free port, which is read back when the property is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		if (serveApk) server.createContext("/mobile/module/SampleApp_7.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		System.setProperty("filestore.updateServer", "http://127.0.0.1:" + server.getAddress().getPort());
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The WebView is found as the first child of the content view's first child, so a change
		// to MainActivity's layout breaks this cast.
		WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		Method updateInstall = bridge.getClass().getDeclaredMethod("UpdateInstall", String.class);
		updateInstall.setAccessible(true);
		updateInstall.invoke(bridge, "7");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return activity;
	}

	@After
	public void stopServer() {
		System.clearProperty("filestore.updateServer");
		server.stop(0);
	}

	@Test
	public void downloadsApkAndHandsItToInstaller() throws Exception {
		Activity activity = confirmUpdate(true);
		Intent install = null;
		// Up to 250 rounds of 20 ms, about 5 s in all: each round runs the main looper's pending
		// work, then checks for a started activity. If none comes, install stays null and
		// getAction throws.
		for (int i = 0; i < 250 && install == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(activity).getNextStartedActivity();
			if (install == null) Thread.sleep(20);
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.DradeLio.fileProvider", install.getData().getAuthority());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File saved = new File(activity.getExternalFilesDirs(null)[0], "Sample_UB/SampleApp_7.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void missingApkClosesProgressWithoutInstalling() throws Exception {
		Activity activity = confirmUpdate(false);
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 250 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		// With no context for the APK path, the JDK server answers that request with 404, and no
		// install activity may have been started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
