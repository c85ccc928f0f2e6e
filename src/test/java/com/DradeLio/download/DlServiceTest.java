/*
 * Drives the download service end to end through DlHarness. Each test queues items through the
 * binder, the controller or the page bridge, then pumps the main looper until the queue drains and
 * compares the saved bytes with the bytes the server served. setUp builds a new harness per test
 * and keeps its binder and controller, and tearDown closes the harness. The cases cover the
 * progress notification and broadcast, one-at-a-time order, pausing on network loss with a ranged
 * resume, pause and cancel, a missing Content-Length, refusing duplicates, and the JavaScript
 * bridge in MainActivity.
 */
package com.DradeLio.download;

import static com.DradeLio.download.DlHarness.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.DradeLio.WeStoreApp;
import com.DradeLio.webBrowser.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DlServiceTest {
    private DlHarness h;
    private DownloadService.DownloadBinder binder;
    private DownloadController queue;

    @Before
    public void setUp() throws Exception {
        // The harness constructor has already waited for the binder, so binder and queue are
        // non-null below.
        h = new DlHarness();
        binder = WeStoreApp.mDownloadBinder;
        queue = binder.getDownloadManager();
    }

    @After
    public void tearDown() throws Exception {
        // h stays null when the harness constructor threw, and then there is nothing to close.
        if (h != null) h.close();
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void queuedDownloadLandsWholeWithProgressBroadcastAndStatistics() throws Exception {
        byte[] data = h.serve("101", "1", 300_000);
        // Slowing each chunk by 3 ms keeps the download running long enough to observe the
        // notification and the held wake lock.
        h.server.msPerChunk = 3;
        File target = h.target("book", "My Comic", "vol1.zip");
        // The content id "101" and file index "1" match the file "101_1" served above, and the
        // result should land at target("book", "My Comic", "vol1.zip").
        binder.startDownload("book", "101", "", "My Comic", "1", "vol1.zip", data.length, "", "");

        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title is the file name without its extension: "vol1.zip" becomes "vol1".
        assertEquals("vol1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("%]"));
        assertFalse("wake lock taken while downloading", h.service.isWakeLockReleased());

        until(() -> queue.getDownloadQueue().isEmpty());
        assertArrayEquals(data, read(target));
        assertTrue(h.service.isWakeLockReleased());
        boolean announced = false;
        // Scans every broadcast sent so far for the completion action carrying CATEGORY "book".
        for (Intent i : shadowOf(h.app).getBroadcastIntents())
            announced |= "com.WeStoreQC.download.SEND_BROAD_CAST".equals(i.getAction()) && "book".equals(i.getStringExtra("CATEGORY"));
        assertTrue(announced);
        // The statistics report can arrive after the queue empties, so it gets its own wait.
        until(() -> !h.server.statistics.isEmpty());
        Map<String, String> stats = h.server.statistics.get(0);
        assertEquals("101", stats.get("id"));
        // down_size arrives as the decimal text of the byte count, here "300000".
        assertEquals("300000", stats.get("down_size"));
        assertEquals("127.0.0.1", stats.get("dest_ip"));
    }

    @Test
    public void queuedItemsDownloadOneAfterAnother() throws Exception {
        byte[] a = h.serve("201", "1", 120_000), b = h.serve("202", "3", 90_000), c = h.serve("203", "1", 60_000);
        h.server.msPerChunk = 2;
        binder.startDownload("file", "201", "", "Docs", "1", "a.pdf", a.length, "", "");
        binder.startDownload("music", "202", "", "Album", "3", "b.mp3", b.length, "", "");
        // a video from the page names its own address page in emergency1
        binder.startDownload("file", "203", "7", "Show", "1", "c.mp4", c.length, "content_getDnAddr_video.jsp", "x");
        assertEquals(3, queue.getDownloadQueue().size());

        // The assertion inside the predicate runs on every pump, so any moment with two items in
        // DOWNLOADING fails the test.
        until(() -> {
            int running = 0;
            for (DownloadInfo i : queue.getDownloadQueue())
                if (i.state == DownloadInfo.State.DOWNLOADING) running++;
            assertTrue("more than one at a time", running <= 1);
            return queue.getDownloadQueue().isEmpty();
        });
        // The order of the statistics reports must match the queue order: 201, then 202, then 203.
        until(() -> h.server.statistics.size() == 3);
        List<String> finished = new ArrayList<>();
        for (Map<String, String> s : h.server.statistics) finished.add(s.get("id"));
        assertEquals(List.of("201", "202", "203"), finished);
        assertArrayEquals(a, read(h.target("file", "Docs", "a.pdf")));
        assertArrayEquals(b, read(h.target("music", "Album", "b.mp3")));
        assertArrayEquals(c, read(h.target("file", "Show", "c.mp4")));
    }

    @Test
    public void networkLossPausesAndReturnResumesWithRangeToAWholeFile() throws Exception {
        byte[] data = h.serve("301", "1", 600_000);
        h.server.msPerChunk = 4;
        binder.startDownload("file", "301", "", "Big", "1", "big.bin", data.length, "", "");
        // Partial data goes to download/Filebox<id>_down.tmp under the external files dir. Waiting
        // past 50,000 bytes makes the later resume start mid-file.
        File tmp = new File(h.app.getExternalFilesDirs(null)[0], "download/Filebox301_down.tmp");
        until(() -> tmp.length() > 50_000);

        h.network(false);
        DownloadInfo info = queue.getDownloadQueue().get(0);
        until(() -> info.state != DownloadInfo.State.DOWNLOADING);
        // A real-time sleep and one more pump let writes that were in flight finish before the
        // partial length is measured.
        Thread.sleep(300);
        until(() -> true);
        long part = tmp.length();
        assertTrue("part kept: " + part, part > 0 && part < data.length);
        assertFalse(h.target("file", "Big", "big.bin").exists());

        // Removing the delay lets the resumed transfer finish quickly.
        h.server.msPerChunk = 0;
        h.network(true);
        until(() -> queue.getDownloadQueue().isEmpty());
        assertArrayEquals(data, read(h.target("file", "Big", "big.bin")));
        List<String> ranges = h.server.rangeHeaders;
        // The resume must ask for exactly the kept length; for example, a part of 120000 bytes
        // gives "bytes=120000-".
        assertEquals("bytes=" + part + "-", ranges.get(ranges.size() - 1));
    }

    @Test
    public void pausedQueuedItemStaysQueuedAndCanBeCancelledAfterTheQueueStops() throws Exception {
        h.serve("311", "1", 200_000);
        h.serve("312", "1", 50_000);
        h.server.msPerChunk = 3;
        binder.startDownload("file", "311", "", "Docs", "1", "a.pdf", 200_000, "", "");
        binder.startDownload("file", "312", "", "Docs", "1", "b.pdf", 50_000, "", "");
        DownloadInfo a = queue.getDownloadQueue().get(0), b = queue.getDownloadQueue().get(1);
        until(() -> a.state == DownloadInfo.State.DOWNLOADING);
        // Pausing the second item while the first runs must keep it queued in DOWNLOAD_PAUSE, and
        // it must not start when the first one finishes.
        queue.pauseDownload(b);
        until(() -> !queue.getDownloadQueue().contains(a));
        assertEquals(List.of(b), queue.getDownloadQueue());
        assertEquals(DownloadInfo.State.DOWNLOAD_PAUSE, b.state);
        assertFalse(h.target("file", "Docs", "b.pdf").exists());

        // Cancelling a paused item removes it at once, without pumping the looper.
        queue.cancelDownload(b);
        assertTrue(queue.getDownloadQueue().isEmpty());
    }

    @Test
    public void startingAPausedItemWhileAnotherRunsLandsBoth() throws Exception {
        // The 3 MB first file keeps the first download running while the second is paused and
        // restarted.
        byte[] a = h.serve("341", "1", 3_000_000), b = h.serve("342", "1", 50_000);
        h.server.msPerChunk = 2;
        binder.startDownload("file", "341", "", "Docs", "1", "a.pdf", a.length, "", "");
        binder.startDownload("file", "342", "", "Docs", "1", "b.pdf", b.length, "", "");
        DownloadInfo first = queue.getDownloadQueue().get(0), second = queue.getDownloadQueue().get(1);
        until(() -> first.read > 100_000);
        queue.pauseDownload(second);
        queue.startDownload(second);
        until(() -> queue.getDownloadQueue().isEmpty());
        assertArrayEquals(b, read(h.target("file", "Docs", "b.pdf")));
        assertArrayEquals(a, read(h.target("file", "Docs", "a.pdf")));
    }

    @Test
    public void cancelledRunningDownloadIsNotMarkedFinished() throws Exception {
        h.serve("321", "1", 600_000);
        h.server.msPerChunk = 4;
        binder.startDownload("file", "321", "", "Big", "1", "big.bin", 600_000, "", "");
        DownloadInfo info = queue.getDownloadQueue().get(0);
        until(() -> info.read > 50_000);
        // Cancelling a running download must end in ERROR_STOP, not a finished state, and must
        // empty the queue.
        queue.cancelDownload(info);
        until(() -> info.state != DownloadInfo.State.DOWNLOADING);
        assertEquals(DownloadInfo.State.ERROR_STOP, info.state);
        assertTrue(queue.getDownloadQueue().isEmpty());
    }

    @Test
    public void fileServedWithoutContentLengthLandsWhole() throws Exception {
        byte[] data = h.serve("331", "1", 100_000);
        // With noLength the server omits Content-Length, so the only size the client has is the
        // size argument.
        h.server.noLength = true;
        binder.startDownload("file", "331", "", "Docs", "1", "c.pdf", data.length, "", "");
        until(() -> queue.getDownloadQueue().isEmpty());
        assertArrayEquals(data, read(h.target("file", "Docs", "c.pdf")));
    }

    @Test
    public void refusesAnItemAlreadyQueuedOrAlreadySaved() throws Exception {
        h.serve("401", "1", 400_000);
        h.server.msPerChunk = 5;
        binder.startDownload("music", "401", "", "Album", "1", "one.mp3", 400_000, "", "");
        // The second identical request must be refused with the in-list toast, leaving one queued
        // item.
        binder.startDownload("music", "401", "", "Album", "1", "one.mp3", 400_000, "", "");
        assertEquals("one.mp3파일이 다운로드 목록에 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queue.getDownloadQueue().size());

        // A file already at the target path is refused with the already-saved toast, even though
        // its content id 402 is new.
        File saved = h.target("music", "Album", "two.mp3");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), new byte[10]);
        binder.startDownload("music", "402", "", "Album", "1", "two.mp3", 10, "", "");
        assertEquals("two.mp3파일이 폴더에 저장되어 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queue.getDownloadQueue().size());
    }

    /**
     * Searches the view tree depth first and returns the first WebView, or null when there is
     * none.
     */
    private static android.webkit.WebView webView(android.view.View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = webView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    @Test
    public void pageBridgeQueuesContentAndVideoAndRefusesWhenSpaceIsShort() throws Exception {
        byte[] book = h.serve("601", "2", 70_000), video = h.serve("602", "1", 50_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge registered under the name "Android" is found through the WebView shadow, and
        // its methods are found by reflection with exact parameter types, using long.class for the
        // long parameters.
        Object bridge = shadowOf(webView(main.getWindow().getDecorView())).getJavascriptInterface("Android");
        Method content = bridge.getClass().getMethod("DownloadContentInfo", String.class, long.class, String.class,
                String.class, String.class, long.class, String.class, String.class);
        Method videoInfo = bridge.getClass().getMethod("DownloadVideoContentInfo", String.class, long.class, long.class,
                String.class, String.class, String.class, long.class, String.class, String.class);
        // setAccessible lets invoke succeed even if the bridge class is not public.
        content.setAccessible(true);
        videoInfo.setAccessible(true);

        content.invoke(bridge, "book", 601L, "Comic", "2", "v2.zip", (long) book.length, "", "");
        videoInfo.invoke(bridge, "file", 602L, 9L, "Show", "1", "ep1.mp4", (long) video.length, "", "");
        // The wait is on the video's file and an empty queue together, since the book item may
        // finish first.
        until(() -> h.target("file", "Show", "ep1.mp4").exists() && queue.getDownloadQueue().isEmpty());
        assertArrayEquals(book, read(h.target("book", "Comic", "v2.zip")));
        assertArrayEquals(video, read(h.target("file", "Show", "ep1.mp4")));

        // A declared size of Long.MAX_VALUE / 4 exceeds any storage, so the item is refused with
        // the space toast and never queued.
        content.invoke(bridge, "book", 603L, "Comic", "3", "v3.zip", Long.MAX_VALUE / 4, "", "");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("파일의 용량크기로 인해"));
        assertTrue(queue.getDownloadQueue().isEmpty());
    }
}
