package app.comic.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.DradeLio.comicviewer.BitmapView;
import com.DradeLio.comicviewer.CommicActivity;

import app.download.ui.FileItem;

public class PageFlipper implements PageNavigator{

/**
 * Holds the decoded page and, when it is split, its slices. When sliceCount is 0 the page is shown
 * whole, and sliceIndex only tracks whether nextBitmap or previousBitmap may still return it.
 */
public class PageBuffer
{
	public PageImage current = null;
	PageImage[] slices = null;
	public int sliceCount = 0;
	int sliceIndex = -1;
	boolean split = false;
	boolean reversed = false;
	
    /**
     * 현재 비트맵을 반환한다
     * 
     * @return 현재비트맵
     */
    public Bitmap getCurrentBitmap()
    {
        Bitmap currentBitmap = null;
        // A sliceIndex outside the slices array, such as -1, ends as null here instead of
        // throwing.
        try
        {
            if(current != null)
                currentBitmap = (sliceCount == 0) ? current.getBitmap() : slices[sliceIndex].getBitmap();
        } catch(Exception e){}
        return currentBitmap;
    }

    /**
     * 메모리 삭제
     */
    void clear()
    {
        // The buffer owns the page bitmap and the slices and recycles them here. The split flag is
        // left as it was.
        if(current != null) current.recycle();
        if(slices != null)
        {
            for(int n = 0;n < slices.length;n += 1) slices[n].recycle();
            slices = null;
        }
        sliceCount = 0;
        sliceIndex = -1;
        reversed = false;
    }

    /**
     * 다음페이지로 이동을 시도한다.
     * 상하or좌우 페이지 분할 혹은 가로사진의 경우 이동을 하다가
     * 끝에 도달하면 null을 반환한다
     * 이동에 성공할(할 수 있는) 경우 해당 페이지 비트맵을 반환한다
     * 
     * @return 페이지 분할 & 가로사진 넘기기에 성공했을 경우 해당 페이지 비트맵 혹은 분할된 비트맵
     */
    public Bitmap nextBitmap()
    {
        Bitmap nextBitmap = null;
        if(current != null)
        {
            int endOfTheSlice = ((sliceCount == 0) ? 0 : sliceCount - 1);
            if(sliceCount == 0)
            {
                // Only clear() leaves sliceIndex at -1, so after load() this branch returns null.
                if(sliceIndex == -1)
                {
                    nextBitmap = current.getBitmap();
                    sliceIndex = 0;
                }
            } else if(sliceIndex < endOfTheSlice)
            {
                sliceIndex += 1;
                nextBitmap = slices[sliceIndex].getBitmap();
            }
        }
        return nextBitmap;
    }
    
    /**
     * 이전페이지로 이동을 시도한다.
     * 상하or좌우 페이지 분할 혹은 가로사진의 경우 이동을 하다가
     * 끝에 도달하면 null을 반환한다
     * 이동에 성공할(할 수 있는) 경우 해당 페이지 비트맵을 반환한다
     * 
     * @return 페이지 분할 & 가로사진 넘기기에 성공했을 경우 해당 페이지 비트맵 혹은 분할된 이전페이지 비트맵
     */
    public Bitmap previousBitmap()
    {
        Bitmap previousBitmap = null;
        if(current != null)
        {
            if(sliceCount == 0)
            {
                // After a reversed load sliceIndex is 1, so one backward step returns the whole
                // page and then stops at 0.
                if(sliceIndex == 1 || sliceIndex == -1)
                {
                    previousBitmap = current.getBitmap();
                    sliceIndex = 0;
                }
            }
            if(sliceIndex > 0)
            {
                sliceIndex -= 1;
                previousBitmap = slices[sliceIndex].getBitmap();
            }
        }
        return previousBitmap;
    }
    

    /**
     * 이미지분할
     * 
     * @param divide 분할 여부
     * @param isReversed 분할 시작 순서 true : 역순 false : 순
     * @param divisionCount 분할개수
     */
    void setSplit(boolean divide, boolean isReversed, int divisionCount)
    {
        // Portrait pages are never sliced; they take the else branch even when splitting is
        // requested.
        if(divide && current.landscape)
        {
            // Slices are cut once per page. A later divisionCount is ignored until load() or a
            // switch to unsplit frees them.
            if(slices == null)
            {
                slices = current.split(divisionCount);
                sliceCount = divisionCount;
            }
            // Entering split mode starts at the first slice in reading order. Changing direction
            // jumps to the other end, and keeping the same direction keeps the current position.
            if(split == false && divide)
            {
                if(isReversed == false) sliceIndex = 0;
                else sliceIndex = sliceCount - 1;
            } else if(split && divide)
            {
                if(reversed == false && isReversed)
                    sliceIndex = sliceCount - 1;
                else if(reversed && isReversed == false)
                    sliceIndex = 0;
            }
        } else
        {
            sliceIndex = 0;
            if(slices != null)
            {
                for(int n = 0;n < sliceCount;n += 1) slices[n].recycle();
                slices = null;
                sliceCount = 0;
            }
        }
        split = divide;
        reversed = isReversed;
    }

   /**
    * 새 페이지 이미지를 로딩한다
     * @param nextBitmap 새 페이지 비트맵
     * @param partCount 이미지 분할 개수
     * @param divide 이미지 분할 여부
     * @param isReversed 분할 순서 : true 역순 false 순
    */
   void load(Bitmap nextBitmap, int partCount, boolean divide, boolean isReversed)
   {
       // Recycles the previous page's bitmaps before taking ownership of nextBitmap.
       clear();
       current = new PageImage(nextBitmap);
       reversed = isReversed;
       // For a whole page, the value 1 lets previousBitmap return the page once. For slices the
       // value is overwritten below.
       if(isReversed == false) sliceIndex = 0;
       else sliceIndex = 1;
       split = divide;
       if(divide)
       {
           // split falls back to false for portrait pages, so the flag matches the absence of
           // slices.
           if(current.landscape)
           {
               slices = current.split(partCount);
               sliceCount = partCount;
               // Reversed reading starts on the last slice, for example index 2 of 3.
               if(isReversed) sliceIndex = partCount - 1;
           } else
               split = false;
       }
       reversed = isReversed;
   }
}

    
public CommicActivity activity = null;
private PageBuffer buffer = new PageBuffer();
private Movie movie = null;
private BitmapView view = null;
public PageSource source = null;
public FileItem settings = null;
public boolean restored = false;
private int pageIndex = -1;//상대페이지번호
/**
 * Number of slices cut from each landscape page; restoreSession sets it.
 */
private int cutCount = 0;
private boolean animated = false;
/**
 * With koreaDivision, slices are read from index 0 upward. With japanDivision, they are read from
 * the last slice down.
 */
public boolean koreaDivision = false;
public boolean japanDivision = false;

/*[기능부분]*/
public int getPageCount()
{
    return source.getPageCount();
}

    /**
     * 현재 페이지 정보를 리턴한다,
     *
     * @param type 0 : xxx - d / yyy,  1 : xxx / yyy
     * @return 페이지 정보
     */
public String getPageInfo(int type)
{
    // For type 0 this gives, for example, "3 - 2 / 10" on page index 2, slice index 1, of ten
    // pages. Type 1 drops the slice part.
    String pageInfo = Integer.toString(pageIndex + 1);//페이지를 나타내는 정수

    if(type == 0 && buffer.sliceCount > 0)
        pageInfo +=" - " + Integer.toString(buffer.sliceIndex+1);

    pageInfo += " / " + Integer.toString(source.getPageCount());

    // Every call also writes the reading position to settings. read_number is stored 0-based.
    settings.putIntAttribute("total_count", source.getPageCount());
    settings.putIntAttribute("read_number", pageIndex);
    settings.putIntAttribute("cut_count", cutCount);
    settings.putIntAttribute("page_division_korea", koreaDivision ? 1:0);
    settings.putIntAttribute("page_division_japan", japanDivision ? 1:0);

    return pageInfo;
}

    /**
     * 페이지를 로드한다
     *
     * @param pageIndex 상대페이지번호(0-based)
     * @param forward new Page의 방향 true: 뒤에서 앞으로 false: 앞에서 뒤로
     * @return 항상 -1
     */
public int showPage(int pageIndex, boolean forward)
{
    // An out-of-range index is ignored and leaves the current page in place.
    if(pageIndex > -1 && pageIndex < source.getPageCount())
    {
        this.pageIndex = pageIndex;
        animated = false;

        // A GIF shows as a movie only if it decodes with a positive duration. Otherwise it falls
        // back to the bitmap path.
        if(getPageType() == 1)
        {
            movie = loadMovie(this.pageIndex);

            if(movie != null && movie.duration() > 0)
                animated = true;
        }

       if(animated == false)
            loadBitmap(this.pageIndex, forward);
    }
    return -1;
}

    /**
     * 현재 페이지의 이미지 포맷을 받아온다
     *
     * @return GIF : 1, 그 외 : 0, 알 수 없음 : -1
     */
@SuppressLint("DefaultLocale")
public int getPageType()
{
    int pageType = -1;
    if(pageIndex > -1 && pageIndex < source.getPageCount())
    {
        String pageName = source.getPageName(pageIndex);
        if(pageName != null)
        {
            int offset = pageName.lastIndexOf(".");
            String extension = pageName.substring(offset).toLowerCase();

            pageType = extension.equals(".gif") ? 1 : 0;
        }
    }
    return pageType;
}

    /**
     * 현재 페이지주소를 리턴
     *
     * @return 현재 페이지
     */
public int getPageIndex()
{
    return pageIndex;
}


    /**
     * 페이지 번호로 Bitmap을 불러오는 함수
     *
     * @param pageIndex 불러올 페이지 번호
     * @param forward 이전으로 갈 것인지 다음으로 갈 것인지 이것으로 판별한다
     * @return 불러온 비트맵, 없으면 null
     */
public Bitmap loadBitmap(int pageIndex, boolean forward)
{
    Bitmap newBitmap = null;

    if(pageIndex > -1 && pageIndex < source.getPageCount())
    {
        this.pageIndex = pageIndex;
        newBitmap = source.getBitmap(pageIndex);

        if(newBitmap != null)
        {
        	// The first slice shown is the one reading order reaches first. Moving forward into a
        	// japanDivision page, or backward into a koreaDivision page, starts at the last slice.
        	if (koreaDivision || japanDivision) {
        		if (forward && !koreaDivision) {
        			if (japanDivision) buffer.load(newBitmap, cutCount, true, true);
        					
        		}
        		else if(!forward && koreaDivision) buffer.load(newBitmap, cutCount, true, true);
        			else buffer.load(newBitmap, cutCount, true, false);
        	}
        	else buffer.load(newBitmap, cutCount, false, false);

        }
    }
    return newBitmap;
}

    public Movie loadMovie(int pageIndex)
    {
        Movie tmpMovie = null;
        if(pageIndex > -1 && pageIndex < source.getPageCount())
        {
            this.pageIndex = pageIndex;
            tmpMovie = source.getMovie(pageIndex);

            // movie keeps the last decoded movie when this entry yields none; showPage stores the
            // result itself.
            if(tmpMovie != null)
                movie = tmpMovie;
        } 

        return tmpMovie;
    }
    
    /**
     * 저장된 읽기 위치가 있으면 복원하고, 없으면 lastPage 를 보여준다
     */
    public void restoreSession(PageSource source, FileItem bookFile, int lastPage, int defaultCutCount) {
    	try {
    		// defaultCutCount is the slice count unless a saved cut_count replaces it below.
    		this.cutCount = defaultCutCount;
    		this.source = source;

    		this.settings = bookFile;
	        // A saved position needs a positive page total and a read_number of 0 or more.
	        if(settings.getIntAttribute("total_count") > 0 && settings.getIntAttribute("read_number") > -1) {
	        		cutCount = settings.getIntAttribute("cut_count");
	        	// read_number is 0-based, hence the +1 for the 1-based page parameter.
	        	showPageWithDivision(
	        			settings.getIntAttribute("page_division_korea") == 1,
	                    settings.getIntAttribute("page_division_japan") == 1,
	                    true, 0, settings.getIntAttribute("read_number") + 1);
	        }
	        else
	        	showPage(lastPage, true);
        } catch(Exception e)
        {
        }
        // Set even when restoring threw, since the exception is swallowed above.
        restored = true;
    }

    /**
     * 페이지 정보
     *
     * @param page 절대페이지번호 (1-based)
     * @param koreaStyle 한국
     * @param japanStyle 일본
     */
public void showPageWithDivision(boolean koreaStyle, boolean japanStyle, boolean isForward, int type, int page)
{
    // Converts the page to 0-based. The page is loaded as forward, and setSplit then moves the
    // slice position to match the requested style.
    page -= 1;
    if(page > -1 && page < source.getPageCount())
    {
        showPage(page, true);
        applyDivisionToBuffer(koreaStyle, japanStyle);
    }
}

public void applyDivisionToBuffer(boolean koreaStyle, boolean japanStyle)
{
    // Does nothing until a page is loaded, and in that case the flags also stay unchanged.
    if(buffer.current != null)
    {
        if(koreaStyle || japanStyle)
        {
            // koreaStyle takes precedence when both are true, but both flags are still stored as
            // given.
            if(koreaStyle) buffer.setSplit(true, false, cutCount);
            else if(japanStyle) buffer.setSplit(true, true, cutCount);
        }
        else buffer.setSplit(false, false,cutCount);

        koreaDivision = koreaStyle;
        japanDivision = japanStyle;
    }
}


/*[보여주기 함수]*/

    /**
     * 현재 페이지를 화면에 보여준다 (애니메이션 GIF 는 gif 뷰, 그 외는 비트맵 뷰)
     */
public void showCurrent()
{
	// Both layouts are hidden first so that exactly one ends up visible.
	activity.getComicViewFrameLayout().setVisibility(View.INVISIBLE);
	activity.getGifViewFrameLayout().setVisibility(View.INVISIBLE);
    if(animated) {
    	activity.getGifViewFrameLayout().setVisibility(View.VISIBLE);
    	activity.getGifView().setMovie(movie, getPageInfo(1));
    }
    else
    {
    	activity.getComicViewFrameLayout().setVisibility(View.VISIBLE);
        Bitmap bm = buffer.getCurrentBitmap();
        view.showPage(bm, getPageInfo(0));
        if(bm == null) Toast.makeText(view.getContext().getApplicationContext(), "정상적인 이미지 파일이 아닙니다.", Toast.LENGTH_SHORT).show();
    }
}

    /**
     * 이전페이지 정보를 불러오고 bitmap 으로 변환하고 보여준다
     */
public void goPrevious()
{
    if(pageIndex > 0)
    {
        // false opens a divided page on the slice that ends its reading order.
        showPage(pageIndex - 1, false);
        showCurrent();
    }
    else Toast.makeText(view.getContext().getApplicationContext(), "첫 페이지 입니다.", Toast.LENGTH_SHORT).show();
}

    /**
     * 다음페이지 정보를 불러오고 bitmap 으로 변환하고 보여준다
     */
public void goNext()
{
    if(pageIndex < source.getPageCount() - 1)
    {
        try
        {
            // true opens a divided page on the slice that starts its reading order.
            showPage(pageIndex + 1, true);
            showCurrent();
        } catch(Exception e)
        {
            Toast.makeText(view.getContext().getApplicationContext(), "정상적인 이미지 파일이 아닙니다.", Toast.LENGTH_SHORT).show();
        }
    } else Toast.makeText(view.getContext().getApplicationContext(), "마지막 페이지 입니다.", Toast.LENGTH_SHORT).show();
}
    
    /**
     * 다음으로 넘기기를 시도하고
     * 분할된 이미지에서 더 넘길 페이지가 없다면 다음 페이지로 이동하고 true를 반환한다.
     * 
     * @return true 분할된 페이지에서 더이상 넘길 페이지가 없음
     */
public boolean flipForward()
{
	Bitmap newBitmap = null;
	// A whole page or a movie has no slices to step through, so it goes straight to the next page.
	boolean endReached = buffer.sliceCount == 0 || animated;

    if (endReached) {
    	newBitmap = null;
	}
    else {
    	// japanDivision reads right to left, so moving forward steps to a lower slice index.
    	if(japanDivision) newBitmap = buffer.previousBitmap();
    	else newBitmap = buffer.nextBitmap();
    }
	    
    if(newBitmap != null)
    {
        view.showPage(newBitmap, getPageInfo(0));
        endReached = false;
    }
    else endReached = true;
	    
    // true means the slices were used up and goNext ran, which already shows the new page or a
    // message.
    if(endReached) goNext();

    return endReached;
}

    /**
     * 이전으로 넘기기를 시도하고
     * 분할된 이미지에서 더 넘길 페이지가 없다면 이전 페이지로 이동하고 true를 반환한다.
     *
     * @return true 분할된 페이지에서 더이상 넘길 페이지가 없음
     */
public boolean flipBackward()
{
	Bitmap newBitmap = null;
    boolean endReached = false;
    // koreaDivision reads left to right, so moving back steps to a lower slice index. Other modes
    // step up. A movie leaves the buffer's page behind it untouched.
    if(animated) newBitmap = null;
    else if(koreaDivision) newBitmap = buffer.previousBitmap();
    else newBitmap = buffer.nextBitmap();
    
    if(newBitmap != null) view.showPage(newBitmap, getPageInfo(0));
    else
    {
        endReached = true;
        goPrevious();
    }
	    
    return endReached;
}

    /**
     * 가로 스와이프로 페이지를 넘긴다
     *
     * @param motionEvent1
     * @param motionEvent2
     * @param xVelocity
     * @param yVelocity
     */
public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float xVelocity, float yVelocity)
{
    boolean flipOccured = false;
    try
    {
        // Needs both a drag longer than a quarter of the view width and a horizontal speed above
        // three quarters of it. For a 1080 px view, that is more than 270 px and more than 810 px
        // per second.
        if(view.getWidth() / 4 < Math.abs(motionEvent2.getX() - motionEvent1.getX())
                && ((view.getWidth() / 4) * 3) < Math.abs(xVelocity))
        {
            boolean swipedRight = 0 < xVelocity;
            if(swipedRight)//오른쪽으로 밀기 --> 이전 페이지로 보냄
            {
                if(flipBackward()) {
                	showCurrent();
                }
            } else //왼쪽으로 밀기 --> 다음페이지로 보냄
            {
                if(flipForward()) showCurrent();
            }

            // Reports true for any fling past the thresholds, even if no page changed. An
            // exception before this line reports false.
            flipOccured = true;
        }

    } catch(Exception e)
    {
    }
    return flipOccured;
}
public void release() {
    // The flipper cannot be used after this, because source, buffer, view and activity are null.
    source.close();
    source = null; 
    buffer.clear();
    buffer = null;
    view = null;
    activity = null;
}
public void attachViews(BitmapView imageView, CommicActivity activity) {
    this.view = imageView;
    this.activity = activity;
}
public void setDivision(boolean koreaStyle, boolean japanStyle)
{
    // Applies the same rules as applyDivisionToBuffer.
    if(buffer.current != null)
    {
        if(koreaStyle || japanStyle)
        {
            if(koreaStyle) buffer.setSplit(true, false, cutCount);
            else if(japanStyle) buffer.setSplit(true, true, cutCount);
        }
        else buffer.setSplit(false, false, cutCount);

        koreaDivision = koreaStyle;
        japanDivision = japanStyle;
    }
}
}
