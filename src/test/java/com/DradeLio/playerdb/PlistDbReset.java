/*
 * Clears, through reflection on private static fields, the database and playlist state that
 * earlier Robolectric tests leave behind. It also advances the main looper, so that results that
 * worker threads post back can reach the views.
 */
package com.DradeLio.playerdb;

import android.os.Looper;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import playlist.PlaylistManager;

/** Clears the process-wide database and playlist singletons, which outlive a Robolectric test. */
public final class PlistDbReset {
    public static void reset() throws Exception {
        Field db = AppDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        // Closing before the field is nulled ends the old database's connection. Otherwise it
        // stays open while the next getInstance builds a second one.
        if (db.get(null) != null) ((AppDatabase) db.get(null)).close();
        db.set(null, null);
        // All three PlaylistManager fields are cleared, so the next getInstance cannot hand back
        // the earlier instance, context or cached item list.
        for (String name : new String[]{"instance", "appContext", "playlistItems"}) {
            Field f = PlaylistManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs what the main looper has due within the next frames (layout passes included). */
    public static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds of 20 ms looper time plus 10 ms real sleep, about 3 s in all. It
        // returns false instead of throwing when the condition never holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
