/*
 * Starts the media scan from the constructor with no mime type and no callback, so creating an
 * instance is the whole call.
 */
package util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has a finished file scanned into the media store, so gallery and music apps see it.
 */
public class MediaScanner {

    public MediaScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
