/*
 * Reads the EXIF rotation from one stream, then decodes and turns the bitmap from another. Both
 * methods close the stream they are given, so a caller opens the image twice: once for
 * getOrientation, and once for decodeRotated with that result.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images the way their EXIF orientation asks.
 */
public class ImageUtil {

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) that the image's EXIF orientation asks
     * for; 0 when there is no EXIF data or it cannot be read. Closes the stream.
     */
    public static int getOrientation(InputStream is) {
        try {
            ExifInterface exif = new ExifInterface(is);
            // Only the three pure rotations map to degrees. Mirrored or transposed orientations,
            // and a missing tag, give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            close(is);
        }
    }

    /**
     * Decodes the stream and turns the bitmap clockwise by the given degrees; null when it does
     * not decode. Closes the stream.
     */
    public static Bitmap decodeRotated(InputStream is, int orientation) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            close(is);
        }
        // Any multiple of 360, such as 0 or 360, returns the decoded bitmap itself without making
        // a copy.
        if (bitmap == null || orientation % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // Turning by 90 or 270 swaps width and height, so 400x300 becomes 300x400; the filter flag
        // smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static void close(InputStream is) {
        try {
            if (is != null)
                is.close();
        } catch (IOException e) {
        }
    }
}
