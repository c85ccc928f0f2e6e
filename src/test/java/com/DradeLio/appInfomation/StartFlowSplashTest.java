/*
 * Walks through the start-up chain: the splash screen, the permission screen, the verify screen
 * and finally the browser. Each test starts one activity with pushIntent's extras and inspects the
 * next started activity, so the extras must survive every hop. The tests also cover first-run
 * values in shared preferences, the clearing of the image and download caches, the one-time
 * launcher shortcut broadcast, the offline dialog's retry and storage-box buttons, permissions
 * asked one at a time, and the one-time move of an old public Wedisk folder into app storage.
 */
package com.DradeLio.appInfomation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.InventoryActivity;
import com.DradeLio.webBrowser.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import cache.CacheUtil;

@RunWith(RobolectricTestRunner.class)
public class StartFlowSplashTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Acts as a push launch: event_page and cont_id carry values, while etc is empty.
	 */
	private static Intent pushIntent(Context context, Class<?> cls) {
		return new Intent(context, cls).putExtra("event_page", "event.jsp").putExtra("cont_id", "77").putExtra("etc", "");
	}

	private LogoActivity startSplash() {
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, pushIntent(app, LogoActivity.class)).setup().get();
		// Advances the main looper by 200 ms so the splash's posted work runs before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return logo;
	}

	@Test
	public void firstStartStoresVersionAndInstallId() {
		// No activity is started here, so these values are expected from the application's own
		// start-up: version 1 and a 36-character UID.
		SharedPreferences sp = app.getSharedPreferences("NotificationEnv", Context.MODE_PRIVATE);
		assertEquals("1", sp.getString("APP_VER", ""));
		assertEquals(36, sp.getString("UID", "").length());
		// FirstExecution is false once the first start has been recorded, and the static getter
		// returns the same stored id.
		assertFalse(sp.getBoolean("FirstExecution", true));
		assertEquals(sp.getString("UID", ""), WeStoreApp.getUidOfPhone());
	}

	@Test
	public void splashClearsCachesKeepsTokenAndAsksForMissingPermission() throws Exception {
		// One file in each cache folder. Both must be gone once the splash has run.
		File cached = new File(CacheUtil.getImageCacheDir(app), "old.jpg");
		File partial = new File(CacheUtil.getDownloadCacheDir(app), "part.tmp");
		assertTrue(cached.createNewFile() && partial.createNewFile());

		LogoActivity logo = startSplash();

		assertFalse(cached.exists() || partial.exists());
		// The splash is expected to leave a token, with fcmTokenHash equal to the activity's md5
		// of it.
		assertNotNull(WeStoreApp.fcmToken);
		assertEquals(logo.md5(WeStoreApp.fcmToken), WeStoreApp.fcmTokenHash);
		// On a first open the splash sends the launcher INSTALL_SHORTCUT broadcast and sets
		// first_open.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_open", false));
		// With READ_PHONE_NUMBERS and READ_EXTERNAL_STORAGE not granted, the splash hands over to
		// PermissionActivity and finishes.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("event.jsp", next.getStringExtra("event_page"));
		assertEquals("77", next.getStringExtra("cont_id"));
		// etc was empty in the incoming intent and is not passed on.
		assertFalse(next.hasExtra("etc"));
		assertTrue(logo.isFinishing());
	}

	@Test
	public void splashWithPermissionsGoesToVerifyAndSendsShortcutOnce() {
		// Presets first_open. commit writes synchronously, so the value is stored before the
		// splash reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_open", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_EXTERNAL_STORAGE);

		startSplash();

		// No broadcast at all shows that a stored first_open stops the shortcut from being sent
		// again.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		Intent next = shadowOf(app).getNextStartedActivity();
		// With both permissions already granted, the permission screen is skipped.
		assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("77", next.getStringExtra("cont_id"));
	}

	@Test
	public void splashOfflineOffersRetryOrStorageBox() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		startSplash();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is the retry. Pressing it checks the network again, still offline,
		// so a new dialog shows and no activity starts.
		assertEquals("새로고침", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && again.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The negative button leaves for InventoryActivity.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(InventoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void permissionsAskedOneByOneThenVerify() {
		// Android 13 and later refuse READ_EXTERNAL_STORAGE at once to an app that targets 33 or higher.
		assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU);
		// The allow button requests READ_PHONE_NUMBERS on its own first.
		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, pushIntent(app, PermissionActivity.class)).setup().get();
		((Button) activity.findViewById(R.id.btn_allow)).performClick();
		assertEquals(Manifest.permission.READ_PHONE_NUMBERS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		// The grant is fed back by hand with request code 1, and the activity then asks for
		// READ_EXTERNAL_STORAGE.
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next.getComponent() == null) next = shadowOf(app).getNextStartedActivity(); // the two permission requests
		// After the last grant the flow goes on to VerifyActivity, carrying the push extras.
		assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("event.jsp", next.getStringExtra("event_page"));
	}

	@Test
	public void permissionCancelGoesToBrowser() {
		PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, pushIntent(app, PermissionActivity.class)).setup().get();
		((Button) activity.findViewById(R.id.btn_cancel)).performClick();
		// Cancel skips the permissions and opens MainActivity, still passing cont_id.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("77", next.getStringExtra("cont_id"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void verifyMovesOldWediskOnceAndOpensBrowser() throws Exception {
		// A file in the old public Wedisk/book folder at the root of external storage.
		File old = new File(Environment.getExternalStorageDirectory(), "Wedisk/book/a.zip");
		assertTrue(old.getParentFile().mkdirs() && old.createNewFile());

		assertTrue(app.getApplicationInfo().hasRequestedLegacyExternalStorage()); // else no Android 10 device runs in legacy mode
		ShadowEnvironment.setIsExternalStorageLegacy(true); // an install that still had the old public folder
		VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, pushIntent(app, VerifyActivity.class)).setup().get();

		File moved = new File(app.getExternalFilesDirs(null)[0], "Wedisk/book/a.zip");
		// The move runs off the main thread, so the test polls up to 100 times at 20 ms, about two
		// seconds, idling the looper between polls.
		for (int i = 0; i < 100 && !moved.exists(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(moved.exists());
		assertFalse(old.exists());
		// The scoped_check flag records that the move was done, so later starts do not repeat it.
		assertTrue(app.getSharedPreferences("app_scoped_check", Context.MODE_PRIVATE).getBoolean("scoped_check", false));
		Intent next = shadowOf(app).getNextStartedActivity();
		// Once the move is done, the verify screen opens MainActivity with the push extras and
		// finishes itself.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("event.jsp", next.getStringExtra("event_page"));
		assertTrue(activity.isFinishing());
	}
}
