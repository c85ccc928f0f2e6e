/*
 * Serves the image entries of a zip archive as numbered pages. load opens the file named by the
 * FileItem, keeps only image-named entries, sorts them with EntryComparator and sets loaded. The
 * page index that getBitmap, getMovie and getPageName take is a position in that sorted list.
 * Bitmaps are decoded downscaled in two passes over the entry, while getMovie reads the whole
 * entry into memory. close resets every field, so load must run again before further use.
 */
package app.comic.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Rect;

import java.io.File;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import app.download.ui.FileItem;

import sorting.EntryComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class ArchivePageSource implements PageSource
{
public ZipFile archive = null;
private String path = null;

public FileItem settings = null;
/**
 * Image entries in display order; null until load runs and again after close.
 */
public ArrayList<ZipEntry> entries = null;
public boolean loaded = false;
public int imageCount = 0;

public ArchivePageSource(FileItem file)
{
    this.settings = file;
}

@SuppressLint("DefaultLocale")
private boolean isImageEntry(ZipEntry entry)
{
    String name = entry.getName().toLowerCase();
    // Matches when the lowercased name contains one of the extensions anywhere, so both "P01.JPG"
    // and "a.png.bak" count.
    boolean isImageEntry = name.indexOf(".jpg") > -1 || name.indexOf(".jpeg") > -1 ||
            name.indexOf(".png") > -1 || name.indexOf(".bmp") > -1 || name.indexOf(".gif") > -1;

    // A directory whose name carries an extension is still not a page.
    if(isImageEntry && entry.isDirectory()) isImageEntry = false;

    return isImageEntry;
}

public void close()
{
    // Needs entries to exist, so it expects a prior load.
    for(int n = 0;n < entries.size();n += 1)
        entries.set(n, null);
    entries.clear();

    if(archive != null){
        try{
            archive.close();
        } catch(IOException e){}
    }
    
    archive = null;
    path = null;
    settings = null;
    entries = null;
    loaded = false;
    imageCount = 0;
}

public Movie getMovie(int pageIndex)
{
    Movie gifData = null;
    InputStream in = null;
    try
    {
    	ZipEntry entry = entries.get(pageIndex);
        in = archive.getInputStream(entry);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

        byte[] cache = new byte[1024];
        int count = 0;
        try
        {
            // Copies the entry in 1024-byte chunks until read returns -1, so Movie.decodeByteArray
            // gets the whole GIF as one byte array.
            while((count = in.read(cache)) >= 0)
                buffer.write(cache, 0, count);

        } catch (IOException ioe)
        {
        }

        byte[] data = buffer.toByteArray();
        gifData = Movie.decodeByteArray(data, 0, data.length);
    } catch(IOException e){}
    finally
    {
        try
        {
            if(in != null) in.close();
        } catch(IOException e){}
    }
    return gifData;
}

public Bitmap getBitmap(int pageIndex)
{
    Bitmap sourcePage;
    try
    { 
        sourcePage = decodeBitmap(entries.get(pageIndex));
        
    } catch(Exception e)
    {
        sourcePage = null;
    }
    return sourcePage;
}

public String getPageName(int pageIndex)
{
    String name = null;
    try
    {
        name = entries.get(pageIndex).getName();
    }finally
    {
    }
    return name;
}

public int getPageCount()
{
    return entries.size();
}

public boolean load()
{
	if(settings != null)
	{
		try
		{
			path = settings.getPath();
			entries = new ArrayList<ZipEntry>();
			Enumeration<? extends ZipEntry> entryList = null;

			// Entry names are decoded with the EUC-KR charset.
			archive = new ZipFile(new File(path), Charset.forName("EUC-KR"));

			entryList = archive.entries();
			while(entryList.hasMoreElements())
			{
				ZipEntry entry = entryList.nextElement();
				try
				{
					// Sleeps 1 ms whenever imageCount is a multiple of 100. Because the count is
					// still 0 until the first image is found, this includes every entry scanned
					// before it.
					if(imageCount % 100 == 0) Thread.sleep(1);
				}catch (InterruptedException ie) {
					ie.printStackTrace();
				}

				if(isImageEntry(entry))
				{
					entries.add(entry);
					imageCount += 1;
				}
			}
			// Page order comes from EntryComparator, not archive order.
			Collections.sort(entries, new EntryComparator());
			// Reached only when opening and scanning succeed; a ZipException or IOException leaves
			// loaded false for a new source.
			loaded = true;
		} catch(ZipException ze){
		} catch(IOException e)
		{
			e.printStackTrace();
		}
	}
    return loaded;
}

public Bitmap decodeBitmap(ZipEntry entry)
{
	Bitmap source = null;
	InputStream in = null;
	try
	{
		in = archive.getInputStream(entry);
		BitmapFactory.Options twoStepsOption = new BitmapFactory.Options();
		// calcSampleSize opens its own stream for a bounds-only pass, so the entry is read twice:
		// once for dimensions and once here to decode.
		twoStepsOption.inSampleSize = calcSampleSize(entry);
		source = BitmapFactory.decodeStream(in, new Rect(), twoStepsOption);
	}catch(IOException e){}
	finally
	{
		try
		{
			if(in != null) in.close();
		} catch(IOException e){}
	}
	return source;
}
public int calcSampleSize(ZipEntry entry)
{
    InputStream in = null;
    int sampleSize = 1;
    try
    {
        in = archive.getInputStream(entry);
        
        BitmapFactory.Options attribute = new BitmapFactory.Options();
        attribute.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, attribute);
        // Divides the longer side by 1000 with integer division, using height when the sides are
        // equal. For example, 2500x1800 gives 2, while 800x600 gives 0, which is raised to 1 below
        // so small pages decode at full size.
        sampleSize = (attribute.outWidth > attribute.outHeight) ?
        		attribute.outWidth / 1000 : attribute.outHeight / 1000;
        if(sampleSize == 0) sampleSize = 1;
    } catch(IOException e){}
    finally
    {
        try
        {
            if(in != null) in.close();
        } catch(IOException e){}
    }
    return sampleSize;
}
}
