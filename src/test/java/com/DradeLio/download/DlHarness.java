/*
 * Builds a fresh download environment for each Robolectric test. It resets the process-wide
 * FileManager, download controller and binder, starts a FileboxServer on a free local port over a
 * temporary folder, and points both the content and statistics system properties at that server.
 * It then creates DownloadService and registers its binder so that WeStoreApp.initialize binds to
 * this exact instance, and waits until the app holds the binder. Tests use serve to place files,
 * target to find results, network to switch connectivity and until to pump the main looper while
 * download threads run; close must run afterward.
 */
package com.DradeLio.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.DradeLio.WeStoreApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.download.ui.FileManager;
import server.FileboxServer;

/**
 * Starts the Filebox stand-in on 127.0.0.1 (random port), points the download service at it,
 * creates DownloadService and has the app bind it as a run would (WeStoreApp.initialize).
 */
public class DlHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public FileboxServer server;
    public File served;
    public DownloadService service;

    public DlHarness() throws Exception {
        // Process-wide singletons outlive a test; each test has fresh storage folders.
        Field f = FileManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.create("Wedisk", app);
        DownloadService.downloadManager = null;
        WeStoreApp.mDownloadBinder = null;

        served = Files.createTempDirectory("filebox").toFile();
        // Port 0 lets the server pick any free port, which getPort reads back for the two
        // properties below.
        server = new FileboxServer(0, served);
        server.start();
        // Content and statistics requests both go to the same local server, and these properties
        // are set before the service is built and bound.
        System.setProperty("filebox.contentServer", "http://127.0.0.1:" + server.getPort());
        System.setProperty("filebox.statsServer", "http://127.0.0.1:" + server.getPort());

        service = Robolectric.buildService(DownloadService.class).create().get();
        // Robolectric hands service.onBind(null) to any bindService for this component, so the
        // app's binder wraps the same DownloadService that tests inspect as h.service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        ((WeStoreApp) app).initialize();
        // Binding completes through a main-looper callback, so the looper has to be pumped until
        // the binder field is set.
        until(() -> WeStoreApp.mDownloadBinder != null);
    }

    public void close() throws Exception {
        // The controller can still be null if the service never set one, so it is checked before
        // cancelling.
        DownloadController c = DownloadService.downloadManager;
        if (c != null) {
            // Every queued item is forced to cancel before stopDownloads, so nothing is left to
            // resume once the queue stops.
            for (DownloadInfo i : c.getDownloadQueue()) i.setForceState(DownloadInfo.Command.CMD_CANCEL);
            c.stopDownloads();
        }
        server.stop();
        System.clearProperty("filebox.contentServer");
        System.clearProperty("filebox.statsServer");
    }

    /** A file of random bytes the stand-in serves for this content id and file index. */
    public byte[] serve(String contentId, String fileIndex, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable, so two files of equal size get
        // identical content.
        new Random(size).nextBytes(data);
        // The file is named contentId_fileIndex; for example, serve("101", "1", n) writes "101_1"
        // into the served folder.
        try (FileOutputStream out = new FileOutputStream(new File(served, contentId + "_" + fileIndex))) {
            out.write(data);
        }
        return data;
    }

    /** Where a finished download lands: Wedisk/category/folder/name under the chosen storage. */
    public File target(String category, String folder, String name) {
        // For example, target("book", "My Comic", "vol1.zip") gives <first external files
        // dir>/Wedisk/book/My Comic/vol1.zip.
        return new File(app.getExternalFilesDirs(null)[0], "Wedisk/" + category + "/" + folder + "/" + name);
    }

    public void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing true installs a connected Wi-Fi NetworkInfo. Passing false clears the active
        // network, so getActiveNetworkInfo returns null.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is followed by an idle, so registered receivers have run before this
        // method returns.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) while background downloads proceed. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper clock by 20 ms and sleeps 10 ms of real time for the
        // download threads. After at most 1000 rounds, about 10 s of real time and 20 s of looper
        // time, the check gives up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // A last idle flushes work that was posted just as the condition became true, and then the
        // condition is checked once more.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
