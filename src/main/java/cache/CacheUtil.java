/*
 * Returns the image and download subfolders of the app's internal cache folder, creating each
 * folder and any missing parents the first time it is asked for.
 */
package cache;

import android.content.Context;

import java.io.File;

/**
 * Cache folders that the splash screen empties at every start. They lie in the internal cache
 * folder, apart from ThumbnailCache's disk cache (external cache, "thumbnails"), which is kept.
 */
public class CacheUtil {

    public static File getImageCacheDir(Context context) {
        return makeDir(new File(context.getCacheDir(), "image"));
    }

    public static File getDownloadCacheDir(Context context) {
        return makeDir(new File(context.getCacheDir(), "download"));
    }

    private static File makeDir(File dir) {
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }
}
