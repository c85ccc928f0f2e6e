/*
 * Wraps one page bitmap, records whether it is wider than tall, and cuts it into equal vertical
 * strips. split allocates a fresh ARGB_4444 bitmap for each strip through the sizing constructor,
 * fills it black and draws its column range of the source into it.
 */
package app.comic.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class PageImage
{
Bitmap bitmap = null;
public boolean landscape = false;

public PageImage(int zoomRate, int width, int height)
{
    allocate(width * zoomRate, height * zoomRate);
}

public PageImage(Bitmap srcBitmap)
{
    bitmap = srcBitmap;
    // Strictly wider than tall; a square page is not landscape.
    if(srcBitmap.getWidth() > srcBitmap.getHeight()) landscape = true;
}

public void allocate(int width, int height)
{
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
}

public Bitmap getBitmap()
{
    return bitmap;
}

public void recycle()
{
    // Needs a bitmap; after this call the object holds none.
    bitmap.recycle();
    bitmap = null;
}

/**
 * 비트맵을 가로 방향으로 parts 개의 조각으로 나눈다
 */
public PageImage[] split(int parts)
{
	PageImage[] slices = null;
    // Zero or negative parts returns null.
    if(parts > 0)
    {
        slices = new PageImage[parts];
        // Integer division drops leftover columns: width 1001 in 2 parts gives strips of 500, and
        // column 1000 is not copied.
        int pageWidth = bitmap.getWidth() / parts;
        Rect srcRect = new Rect();
        Rect drawRect = new Rect(0, 0, pageWidth, bitmap.getHeight());
        Canvas canvas = null;
        int begin = 0;
        int end = 0;
        for(int n = 0;n < parts;n += 1)                                                                              
        {
            begin = end;
            end += pageWidth;
            srcRect.set(begin, 0, end, bitmap.getHeight());
            slices[n] = new PageImage(1, pageWidth, bitmap.getHeight());
            canvas = new Canvas(slices[n].getBitmap());
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, srcRect, drawRect, null);
        }
    }
    return slices;
}

}
