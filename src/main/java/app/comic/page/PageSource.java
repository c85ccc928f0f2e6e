/*
 * Supplies pages by index as names, bitmaps or movies, and releases them on close.
 */
package app.comic.page;

import android.graphics.Bitmap;
import android.graphics.Movie;

public interface PageSource
{
	public String getPageName(int pageIndex);
	public Bitmap getBitmap(int pageIndex);
	public int getPageCount();
	public Movie getMovie(int pageIndex);
	public void close();
}
