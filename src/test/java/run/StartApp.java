/*
 * Walks the app's screens in a loop that begins with the launcher intent. Each activity is built
 * through its full setup, the main looper runs for half a second, and the screen is printed. The
 * latest intent the app started for its own package then becomes the next screen. Services are
 * registered before the first activity, so its bind calls resolve. The walk ends when no such
 * intent was started or after MAX_SCREENS screens.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.DradeLio.R;
import com.DradeLio.appInfomation.PermissionActivity;
import com.DradeLio.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adservice.AdvertisingIdBinder;

/**
 * Starts the app here under Robolectric, as a launcher would: the Application (WeStoreApp) first, then the LAUNCHER
 * activity, then each activity the app starts in turn. It prints each screen's class, its visible texts and any
 * dialog on top. Where the app waits for the user to grant permissions (PermissionActivity), it taps "allow" and
 * grants each one asked for. Not a test (its name keeps it out of the normal test run):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {
	/**
	 * This cap ends the walk even when activities keep starting each other.
	 */
	private static final int MAX_SCREENS = 6;

	@Test
	public void start() throws Exception {
		// The storage is mounted, as a device has it, before the Application starts and makes its Wedisk folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("== Application: " + app.getClass().getName());
		// The Wedisk listing comes from the first external files directory; if the folder is
		// absent, list returns null and this prints "null".
		System.out.println("   Wedisk folders: " + Arrays.toString(new File(app.getExternalFilesDirs(null)[0], "Wedisk").list()));
		registerServices(app);

		// A null launch intent skips the loop and goes straight to the end line.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screen = 0; screen < MAX_SCREENS && intent != null; screen++) {
			// The class is loaded by the name in the intent's component; asSubclass throws if that
			// class is not an Activity.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			print(activity);
			if (activity instanceof PermissionActivity) grantAsked((PermissionActivity) activity, app);
			intent = nextStarted(app);
		}
		System.out.println("== end");
	}

	/** Services the app binds, as a device has them: the app's download service and the advertising-id stand-in. */
	private static void registerServices(Application app) {
		Intent download = new Intent(app, DownloadService.class);
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(download, new ComponentName(app, DownloadService.class), service.onBind(download));

		PackageInfo playStore = new PackageInfo();
		playStore.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(playStore);
		Intent adId = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adId,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdBinder());
	}

	private static void idle() {
		// idleFor moves the clock forward, so tasks posted with delays of up to 500 ms also run
		// before the screen is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The last activity of this app started since the previous screen; other intents (a permission prompt, a web link) are only printed. */
	private static Intent nextStarted(Application app) {
		List<Intent> started = new ArrayList<>();
		// Drains every started intent; add(0, …) reverses the order they are popped in, and
		// because a later match overwrites next below, the kept one is the last in this list.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
		Intent next = null;
		for (Intent i : started) {
			// Intents with no component, or with another package, are printed but never followed.
			if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) next = i;
			else System.out.println("   -> other intent: " + i);
		}
		if (next != null)
			System.out.println("   -> starts " + next.getComponent().getShortClassName() + (next.getExtras() != null ? " " + next.getExtras() : ""));
		return next;
	}

	/**
	 * After the allow tap, each round reads the permissions last asked for, grants them in the
	 * shadow and feeds a granted result with request code 1, for up to 10 rounds or until the
	 * activity is finishing.
	 */
	private static void grantAsked(PermissionActivity activity, Application app) {
		System.out.println("   (taps the allow button and grants each permission asked for)");
		((Button) activity.findViewById(R.id.btn_allow)).performClick();
		for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
			String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
			shadowOf(app).grantPermissions(asked);
			activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		}
		idle();
	}

	private static void print(Activity activity) {
		System.out.println("== Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		printViews(activity.getWindow().getDecorView(), "   ");
		// The latest dialog may belong to an earlier screen, so isShowing keeps dismissed ones
		// out.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   [dialog]");
			if (dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				if (title != null && title.length() > 0) System.out.println("     title: " + title);
			}
			printViews(dialog.getWindow().getDecorView(), "     ");
		}
	}

	private static void printViews(View view, String indent) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown()) return;
		// WebView is checked first because it is also a ViewGroup; only its URL is printed, and
		// its children are not walked.
		if (view instanceof WebView) {
			System.out.println(indent + "[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ImageView && view.getId() != View.NO_ID) {
			System.out.println(indent + "[image] " + view.getResources().getResourceEntryName(view.getId()));
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				System.out.println(indent + (view instanceof Button ? "[button] " : "") + text);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
