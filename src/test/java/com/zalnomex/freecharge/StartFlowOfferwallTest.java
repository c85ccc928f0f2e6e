/*
 * Drives the offerwall start flow under Robolectric. OhcInitActivity reads its launch extras and
 * stops at a dialog when there is no user id. Otherwise it gets the advertising id through the
 * bound ad-id service and starts OhcChargeActivity with the id hashed. OhcChargeActivity loads a
 * page in a WebView built from its extras and exposes a JavaScript bridge named HybridApp. The
 * bridge keeps installed-app and event records in the ohPointAPP.db SQLite file and opens apps or
 * the market.
 */
package com.zalnomex.freecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import adservice.AdvertisingIdBinder;

@RunWith(RobolectricTestRunner.class)
public class StartFlowOfferwallTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void missingIdShowsExitDialog() {
		Robolectric.buildActivity(OhcInitActivity.class, new Intent(app, OhcInitActivity.class).putExtra("etc2", "A")).setup();
		// Without a uId extra the activity shows an alert with this title and starts no other
		// activity.
		assertEquals("필수 파라미터 값이 존재하지 않습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void hashesIdFetchesAdIdAndOpensChargePage() throws Exception {
		PackageInfo playStore = new PackageInfo();
		playStore.packageName = "com.android.vending";
		// The Play Store package and the bound ad-id service are both set up so the advertising-id
		// lookup can succeed; the binder is built with ad-1.
		shadowOf(app.getPackageManager()).installPackage(playStore);
		Intent adService = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adService,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdBinder("ad-1", false));

		Robolectric.buildActivity(OhcInitActivity.class, new Intent(app, OhcInitActivity.class).putExtra("uId", "u1").putExtra("etc2", "A")).setup();
		Intent charge = null;
		// The charge page starts asynchronously, so the loop idles the main looper and sleeps 20
		// ms between checks, giving up after 250 tries, about five seconds.
		for (int i = 0; i < 250 && charge == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			charge = shadowOf(app).getNextStartedActivity();
			if (charge == null) Thread.sleep(20);
		}
		assertEquals(OhcChargeActivity.class.getName(), charge.getComponent().getClassName());
		assertEquals("ad-1", charge.getStringExtra("adId"));
		byte[] sha = MessageDigest.getInstance("SHA-256").digest("u1".getBytes(StandardCharsets.UTF_8));
		// The uId extra is the SHA-256 digest of the raw id in lowercase hex; %064x pads with
		// leading zeros, so a digest that begins with zero bytes still gives 64 digits.
		assertEquals(String.format("%064x", new BigInteger(1, sha)), charge.getStringExtra("uId"));
		assertEquals("A", charge.getStringExtra("etc2"));
	}

	/**
	 * Invokes a bridge method by name through reflection, matching a signature with as many String
	 * parameters as there are args. getMethod finds public methods only, and setAccessible allows
	 * the call when the bridge class itself is not public.
	 */
	private static Object call(Object bridge, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(name, types);
		m.setAccessible(true);
		return m.invoke(bridge, (Object[]) args);
	}

	@Test
	public void chargePageBridgeRecordsInstallsAndEvents() throws Exception {
		OhcChargeActivity activity = Robolectric.buildActivity(OhcChargeActivity.class, new Intent(app, OhcChargeActivity.class)
				.putExtra("adId", "ad-1").putExtra("uId", "h").putExtra("mId", "m").putExtra("etc2", "A")).setup().get();
		// The page address carries the four extras as query parameters in the order adId, uId,
		// mId, etc2.
		assertEquals("https://w6.banner-host.example/charge/banner/list.do?adId=ad-1&uId=h&mId=m&etc2=A", shadowOf(activity.webView).getLastLoadedUrl());
		Object bridge = shadowOf(activity.webView).getJavascriptInterface("HybridApp");

		call(bridge, "saveInstallApp", "e1", "com.game");
		call(bridge, "saveInstallApp", "e1", "com.game");
		// Saving the same event and package twice leaves one record; select returns the matching
		// ids, each followed by a comma.
		assertEquals("e1,", call(bridge, "selectInstallApp", "e1"));

		call(bridge, "eventInfo", "insert", "ev1", "");
		call(bridge, "eventInfo", "insert", "ev2", "");
		// del1 removes the one named event, so only ev1 remains.
		call(bridge, "eventInfo", "del1", "ev2", "");
		assertEquals("ev1,", call(bridge, "eventInfo", "select", "", ""));
		SQLiteDatabase db = app.openOrCreateDatabase("ohPointAPP.db", Context.MODE_PRIVATE, null);
		// Moving every row back 31 days, through the same database file, makes select return
		// nothing, so select reports only recent rows.
		db.execSQL("UPDATE OHC_EVENTINFO SET usedate = datetime(usedate, '-31 days')");
		db.close();
		assertEquals("", call(bridge, "eventInfo", "select", "", ""));
		// del2 removes the aged row, and the count query confirms that the table ends empty.
		call(bridge, "eventInfo", "del2", "", "");
		db = app.openOrCreateDatabase("ohPointAPP.db", Context.MODE_PRIVATE, null);
		try (Cursor c = db.rawQuery("SELECT count(*) FROM OHC_EVENTINFO", null)) {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(0));
		}
		db.close();

		// rewardChk answers Y only for an installed package, and the test app's own package counts
		// as installed.
		assertEquals("Y", call(bridge, "rewardChk", app.getPackageName()));
		assertEquals("N", call(bridge, "rewardChk", "com.not.installed"));
		// Opening a missing app must not throw. The goMarket start appears only after the main
		// looper runs, and its data is the market URI that was passed in.
		call(bridge, "openApp", "com.not.installed");
		call(bridge, "goMarket", "market://details?id=com.game");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.game", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
