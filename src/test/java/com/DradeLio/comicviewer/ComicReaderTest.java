/*
 * Drives CommicActivity on a stored comic zip and judges it by what its view actually draws. It
 * covers page order, taps and volume keys, the go-to dialog, first and last page, split pages, the
 * auto-page timer, leaving with Back and reopening at the saved spot, GIF pages and the help page.
 * start puts a FileItem into FileManager's pending store and launches the reader with its index.
 * loaded then polls real time and looper time until the loading layout hides. The page index is
 * read from the static WeStoreApp.comicController, and colours are sampled half way down a drawn
 * copy of the comic view.
 */
package com.DradeLio.comicviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;
import com.DradeLio.storagebox.BoxFixtures;
import com.DradeLio.storagebox.InventoryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.comic.page.PageFlipper;
import app.download.ui.FileItem;
import app.download.ui.FileManager;
import app.download.ui.WediskFixtures;

/**
 * Opens a three-page comic zip the way the Books page does and reads the reader's screen.
 * Pages: p01 portrait red, p02 landscape green|blue, p03 portrait yellow; stored out of order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ComicReaderTest.NullTextToast.class, ComicReaderTest.GifMovie.class })
public class ComicReaderTest {
	/** The reader makes its Back toast with null text, as Toast allows; Robolectric's shadow does not. */
	@Implements(Toast.class)
	public static class NullTextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// Null text becomes an empty string before it reaches the shadow. Any other text
			// passes through unchanged.
			return ShadowToast.makeText(context, text == null ? "" : text, duration);
		}
	}

	/** Movie's decoder does not run here: GIF89a data decodes as an animated movie, GIF87a as a still one. */
	@Implements(Movie.class)
	public static class GifMovie {
		/**
		 * The shadowed Movie. Its native handle field carries the GIF version character stored by
		 * decodeByteArray.
		 */
		@RealObject Movie real;

		@Implementation
		protected static Movie decodeByteArray(byte[] data, int offset, int length) {
			// Reads up to six header bytes. A header other than GIF87a or GIF89a decodes to null.
			String head = new String(data, offset, Math.min(6, length));
			// Builds the Movie through its constructor, storing the fifth header character, '7' or
			// '9', as its handle.
			return head.matches("GIF8[79]a") ? ReflectionHelpers.callConstructor(Movie.class,
					ReflectionHelpers.ClassParameter.from(long.class, (long) head.charAt(4))) : null;
		}

		@Implementation
		protected int duration() {
			// A '9' handle, from GIF89a, gives a duration of 1000 ms and so an animated movie. A
			// '7' handle gives 0, a still one.
			return (long) ReflectionHelpers.getField(real, "mNativeMovie") == '9' ? 1000 : 0;
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File zip;
	private ActivityController<CommicActivity> controller;
	private CommicActivity activity;

	@Before
	public void makeComic() throws Exception {
		// Storage mounted; the FileManager of an earlier test is dropped (statics persist).
		WediskFixtures.startApp();
		zip = new File(tmp.newFolder("book"), "comic.zip");
		// Entries are written in the order p03, readme.txt, p01, p02. To open on red p01, the
		// reader has to sort by name and skip the text entry.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			page(out, "p03.png", 60, 80, Color.YELLOW, Color.YELLOW);
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("not a page".getBytes());
			page(out, "p01.png", 60, 80, Color.RED, Color.RED);
			page(out, "p02.png", 80, 60, Color.GREEN, Color.BLUE);
		}
	}

	// Paints a w x h page with the left half in one colour and the right half in another, then
	// writes it as a PNG entry. The entry is closed by the next putNextEntry or by closing the
	// stream.
	private static void page(ZipOutputStream out, String name, int w, int h, int left, int right) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 0, w / 2f, h, p);
		p.setColor(right);
		c.drawRect(w / 2f, 0, w, h, p);
		out.putNextEntry(new ZipEntry(name));
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
	}

	/** As BookshelfFragment starts the reader, then waits (bounded) for the loader threads. */
	private void open() throws Exception {
		start();
		loaded();
	}

	private void start() {
		// Only the index travels in the intent as CONTENT_INDEX. The FileItem itself waits in
		// FileManager's pending store.
		FileManager store = FileManager.getInstance();
		FileItem item = new FileItem(store.getAttributeStore(), "book", zip);
		// Clears the reader's static state from an earlier test, so the activity has to build a
		// new source and controller.
		WeStoreApp.comicSource = null;
		WeStoreApp.comicController = null;
		long index = store.addPendingItem(item);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommicActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("CONTENT_INDEX", index);
		controller = Robolectric.buildActivity(CommicActivity.class, intent).setup();
		activity = controller.get();
		// The loading layout shows right after setup, before the archive has been read.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.prepareLoadLayout).getVisibility());
	}

	private void loaded() throws Exception {
		View loading = activity.findViewById(R.id.prepareLoadLayout);
		// Loading runs on real threads, so the test polls up to 200 times, each time with 20 ms of
		// real time and 100 ms of looper time.
		for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			idle(100);
		}
		// Loading ends with the layout INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, loading.getVisibility());
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int page() {
		// The page index counts from zero.
		return WeStoreApp.comicController.getPageIndex();
	}

	/** Colour the reader shows at a fraction of its width, half way down. */
	private int pixel(float fx) {
		View v = activity.findViewById(R.id.comicView);
		// Draws the view into a bitmap of its own size and samples one pixel. An fx of .25 or .75
		// lands on the left or right half.
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return shot.getPixel((int) (v.getWidth() * fx), v.getHeight() / 2);
	}

	private void tap(float fx, boolean longPress) {
		View v = activity.findViewById(R.id.comicView);
		float x = v.getWidth() * fx, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up happen at the same point. A long press holds down for a second of looper
		// time before the up.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (longPress) idle(1000);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP, x, y, 0));
		// The trailing second lets the tap's pending handling finish.
		idle(1000);
	}

	private void key(int code) {
		// Both down and up are sent, so the key is handled whichever of the two the reader acts
		// on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(200);
	}

	private static void enter(int editId, String text) {
		EditText edit = ShadowDialog.getLatestDialog().findViewById(editId);
		edit.setText(text);
		// IME_ACTION_DONE submits the typed value, as the keyboard's Done key would.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle(100);
	}

	@Test
	public void opensFirstPageInNameOrder() throws Exception {
		open();
		assertEquals(0, page());
		// readme.txt is not counted, which leaves three pages.
		assertEquals(3, WeStoreApp.comicController.getPageCount());
		// Page 0 is red p01, although p03 was stored first.
		assertEquals(Color.RED, pixel(.5f));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.comicViewFrameLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toggleButtonFrameLayout).getVisibility());
	}

	@Test
	public void tapsAndVolumeKeysTurnPages() throws Exception {
		open();
		View toggles = activity.findViewById(R.id.toggleButtonFrameLayout);
		// A tap at 90% of the width goes forward and one at 10% goes back. Middle taps hide or
		// show the button bar without turning the page.
		tap(.9f, false);
		assertEquals(1, page());
		tap(.5f, false);
		assertEquals(View.INVISIBLE, toggles.getVisibility());
		assertEquals(1, page());
		tap(.5f, false);
		assertEquals(View.VISIBLE, toggles.getVisibility());
		tap(.1f, false);
		assertEquals(0, page());
		assertEquals(Color.RED, pixel(.5f));
		// Volume down goes forward and volume up goes back. Two presses from page 0 reach yellow
		// p03.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, page());
		assertEquals(Color.YELLOW, pixel(.5f));
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, page());
	}

	@Test
	public void gotoDialogAndFirstLastPage() throws Exception {
		open();
		// A long press in the middle opens the go-to dialog. Numbers count from one, so 3 means
		// index 2.
		tap(.5f, true);
		enter(R.id.edittext_page_goto_number, "3");
		assertEquals(2, page());
		assertEquals(Color.YELLOW, pixel(.5f));
		// Item 16 reopens the dialog. 4 is past the end, 0 is before the start and abc is no
		// number, so each is refused and the page stays at 2.
		for (String refused : new String[] { "4", "0", "abc" }) {
			shadowOf(activity).clickMenuItem(16);
			enter(R.id.edittext_page_goto_number, refused);
			assertEquals(refused, 2, page());
		}
		// Items 14 and 15 jump to the first and last page.
		shadowOf(activity).clickMenuItem(14);
		assertEquals(0, page());
		assertEquals(Color.RED, pixel(.5f));
		shadowOf(activity).clickMenuItem(15);
		assertEquals(2, page());
	}

	@Test
	public void splitCutsLandscapePageInChosenOrder() throws Exception {
		open();
		View direction = activity.findViewById(R.id.rightDirectionToggleButton);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// p02 is landscape, green on its left and blue on its right.
		assertEquals(Color.GREEN, pixel(.25f));
		assertEquals(Color.BLUE, pixel(.75f));
		// After item 12 one half fills the whole view, so both samples read green, and the
		// direction toggle appears.
		activity.onContextItemSelected(new RoboMenuItem(12)); // split, left first
		assertEquals(Color.GREEN, pixel(.25f));
		assertEquals(Color.GREEN, pixel(.75f));
		assertEquals(View.VISIBLE, direction.getVisibility());
		// On a split page the next key shows the other half while the index stays at 1.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, page());
		assertEquals(Color.BLUE, pixel(.5f));
		// Reversing the direction restarts the page on its blue right half. The next key shows
		// green, and one more reaches page 2.
		direction.performClick(); // right first: starts on the right half
		assertEquals(Color.BLUE, pixel(.5f));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(Color.GREEN, pixel(.5f));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, page());
		// Going back from p03 returns to page 1.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, page());
		shadowOf(activity).clickMenuItem(11); // split off
		// With split off, the whole page shows again and the toggle hides.
		assertEquals(Color.GREEN, pixel(.25f));
		assertEquals(Color.BLUE, pixel(.75f));
		assertEquals(View.INVISIBLE, direction.getVisibility());
	}

	@Test
	public void autoPageTurnsOnlyAfterInterval() throws Exception {
		// BoxFixtures provides the storage-box data and the activity that the final Back returns
		// to.
		BoxFixtures.videos();
		ActivityController<InventoryActivity> books = BoxFixtures.start(1); // the Books page stays alive
		open();
		// No interval set: an empty entry must not run through the pages.
		shadowOf(activity).clickMenuItem(17);
		// Item 17 opens the auto-page dialog. Submitting an empty interval must leave the page
		// where it is.
		enter(R.id.edittext_autopage_editvalue, "");
		Thread.sleep(300);
		idle(100);
		assertEquals(0, page());
		shadowOf(activity).clickMenuItem(17);
		// With a one-second interval the page is still 0 half a second in. Then up to forty polls
		// wait for the first turn.
		enter(R.id.edittext_autopage_editvalue, "1");
		Thread.sleep(500);
		idle(100);
		assertEquals(0, page());
		for (int i = 0; i < 40 && page() == 0; i++) {
			Thread.sleep(100);
			idle(100);
		}
		assertEquals(1, page());
		Thread.sleep(300); // the timer for the next page runs
		key(KeyEvent.KEYCODE_BACK); // stops the timer thread
		// 1.5 s later, well past the interval, the page is still 1, so the timer has stopped.
		Thread.sleep(1500);
		idle(100);
		assertEquals(1, page());
		key(KeyEvent.KEYCODE_BACK); // still within the first press's window: leaves for the Books page
		assertEquals(InventoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The Books activity is torn down so it does not outlive the test.
		books.pause().stop().destroy();
	}

	@Test
	public void backTwiceLeavesForBooksAndReopenRestoresPage() throws Exception {
		open();
		controller.pause().saveInstanceState(new Bundle()).stop().restart().resume(); // home, and back
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// Item 13 splits p02 with the right half first, so one more key shows the green left half.
		activity.onContextItemSelected(new RoboMenuItem(13)); // split, right first
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(Color.GREEN, pixel(.5f));
		// The first Back starts nothing. The second leaves for InventoryActivity with VIEW_ID 1.
		key(KeyEvent.KEYCODE_BACK);
		assertNull(shadowOf(activity).getNextStartedActivity());
		key(KeyEvent.KEYCODE_BACK);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(InventoryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("VIEW_ID", 0));
		// The returned CONTENT_INDEX names a pending item for the archive's folder, so the Books
		// page opens where the comic is.
		FileItem folder = FileManager.getInstance().takePendingItem(next.getLongExtra("CONTENT_INDEX", 0));
		assertEquals(zip.getParentFile(), folder.getFile());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertNull(WeStoreApp.comicController); // released, not kept for a recreation

		// The reopened archive resumes on page 1, right half first, with the direction toggle
		// checked, so leaving saved the position, split and direction.
		open();
		assertEquals(1, page());
		assertEquals(Color.BLUE, pixel(.5f)); // the page again, from its right half
		assertTrue(((ToggleButton) activity.findViewById(R.id.rightDirectionToggleButton)).isChecked());
	}

	@Test
	public void gifPagesShowAsMovieOrPicture() throws Exception {
		zip = new File(tmp.newFolder("gifs"), "gifs.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// p1 is landscape, p2 is a bare GIF89a header that GifMovie treats as animated, and p3
			// is a PNG under a .gif name.
			page(out, "p1.png", 80, 60, Color.GREEN, Color.BLUE);
			out.putNextEntry(new ZipEntry("p2.gif"));
			out.write("GIF89a".getBytes());
			page(out, "p3.gif", 60, 80, Color.YELLOW, Color.YELLOW); // a picture under a GIF name
		}
		open();
		View movies = activity.findViewById(R.id.gifViewFrameLayout);
		// With split on, two keys pass p1's two halves and reach the GIF page, which shows in the
		// movie frame.
		activity.onContextItemSelected(new RoboMenuItem(12)); // split, left first
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, page());
		assertEquals(View.VISIBLE, movies.getVisibility());
		key(KeyEvent.KEYCODE_VOLUME_UP); // back a page, not through the slices behind the movie
		assertEquals(0, page());
		// Two keys cross p1's halves again to page 2. p3 decodes to no movie, so it shows as a
		// still picture.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, page());
		assertEquals(View.INVISIBLE, movies.getVisibility());
		assertEquals(Color.YELLOW, pixel(.5f));
		GifMovieView gif = activity.findViewById(R.id.gifView);
		// A GIF87a movie has a duration of 0. Drawing it must not throw.
		gif.setMovie(Movie.decodeByteArray("GIF87a".getBytes(), 0, 6), "1 / 1");
		gif.draw(new Canvas(Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void keysAndMenuWaitForPreparedController() throws Exception {
		start();
		// The options menu reports false while there is no controller, so no menu appears.
		assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		WeStoreApp.comicController = new PageFlipper(); // archive opens, its controller not yet prepared
		// Waits until the archive source is loaded, then sends a key while the unprepared
		// controller is in place. The key must be ignored without error.
		for (int i = 0; i < 200 && (WeStoreApp.comicSource == null || !WeStoreApp.comicSource.loaded); i++) {
			Thread.sleep(20);
			idle(100);
		}
		idle(200);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// Clearing the static lets the activity install its own controller once loading ends. The
		// menu then opens, and a key moves to page 1.
		WeStoreApp.comicController = null;
		loaded();
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, page());
	}

	@Test
	public void destroyedReaderLeavesNoWorkBehind() throws Exception {
		start();
		CommicActivity old = activity;
		controller.recreate(); // rotated while the archive loads
		activity = controller.get();
		loaded();
		// The replaced activity still shows its loading layout, and the controller belongs only to
		// the new activity.
		assertEquals(View.VISIBLE, old.findViewById(R.id.prepareLoadLayout).getVisibility());
		assertSame(activity, WeStoreApp.comicController.activity);
		// Auto-paging starts at two seconds and item 19 then closes the reader mid-run. After
		// destroy, 2.5 s of real time gives any leftover timer a chance to fire, and the test
		// passes only if nothing throws.
		shadowOf(activity).clickMenuItem(17);
		enter(R.id.edittext_autopage_editvalue, "2");
		shadowOf(activity).clickMenuItem(19); // closed while paging on its own
		idle(200);
		controller.pause().stop().destroy();
		Thread.sleep(2500);
		idle(100);
	}

	@Test
	public void helpPageShowsReaderGuideAndClosesFromPage() throws Exception {
		open();
		// Item 18 starts the manual. The manual is built twice, fresh and after recreate, to cover
		// a rotation.
		shadowOf(activity).clickMenuItem(18);
		Intent help = shadowOf(activity).getNextStartedActivity();
		ComicManualActivity fresh = Robolectric.buildActivity(ComicManualActivity.class, help).setup().get();
		ComicManualActivity rotated = Robolectric.buildActivity(ComicManualActivity.class, help).setup().recreate().get();
		for (ComicManualActivity manual : new ComicManualActivity[] { fresh, rotated }) {
			ViewGroup content = manual.findViewById(android.R.id.content);
			// The WebView is the first child of the content view's first child.
			WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			assertEquals("https://m.service.example/mobile/app_explanation2.html", shadowOf(web).getLastLoadedUrl());
			// Calls the page's Android bridge method manualClose by reflection, as the page script
			// would. The activity only finishes after the looper runs, so the close is posted
			// rather than done at once.
			Object bridge = shadowOf(web).getJavascriptInterface("Android");
			Method close = bridge.getClass().getDeclaredMethod("manualClose");
			close.setAccessible(true);
			close.invoke(bridge);
			assertFalse(manual.isFinishing());
			idle(100);
			assertTrue(manual.isFinishing());
		}
	}
}
