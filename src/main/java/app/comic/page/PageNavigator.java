/*
 * Declares the page-turning operations a viewer calls: page count and info, showing pages,
 * stepping and swipe handling.
 */
package app.comic.page;

import android.view.MotionEvent;

public interface PageNavigator {

int getPageCount();
public void goNext();
public void goPrevious();
public String getPageInfo(int type);
public int showPage(int pageIndex, boolean forward);
public void showCurrent();
public boolean flipForward();
public boolean flipBackward();
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

}
