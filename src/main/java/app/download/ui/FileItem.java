/*
 * Wraps one downloaded file or folder of a category with its display title, per-file attributes
 * and list thumbnails. Either constructor resolves the File and strips the extension for the
 * title, then init sets the thumbnail size and keeps the attribute store. Thumbnails are looked up
 * in the app-wide cache under a key made from the MD5 of the absolute path, and are built only on
 * a miss, either from the first image inside a zip or from a bundled icon. checkIsZip and
 * checkHasZip store their answers as the IsZip and HasZip attributes, so a later call reads the
 * stored value instead of opening the archive.
 */
package app.download.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import com.DradeLio.R;
import com.DradeLio.WeStoreApp;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import util.ImageUtil;

import store.AttributeStore;
import store.StoreProvider;

public class FileItem implements Serializable {
    public boolean checked;
    /**
     * These are placeholders only; init replaces both with 35 x 55 dp converted to pixels before
     * any thumbnail is built.
     */
    private int thumbWidth = 92;
    private int thumbHeight = 162;
    private String category = null;
    private String title = null;
    private AttributeStore store = null;
    private File file;

    public FileItem(StoreProvider attrProvider, String category, File file)
    {
        this.file = file;

        // Only plain files lose their extension, so a folder named "vol.2" keeps "vol.2" as its
        // title while "a.cbz" becomes "a". lastIndexOf takes the last dot, so "a.b.zip" gives
        // "a.b".
        String name = file.getName();
        if (file.isFile()) {
            int dot = name.lastIndexOf('.');
            if (dot != -1) {
                name = name.substring(0, dot);
            }
        }
        init(attrProvider, category, name);
    }

    public FileItem(StoreProvider attrProvider, String category, String subDir, String name)
    {
        String path;
        FileManager fileManager = FileManager.getInstance();
        // Book items resolve under the local storage path, and other categories resolve under
        // getRootPath, which rereads the storage path preference on each call. Example: category
        // "music", an empty subDir and name "x.mp3" give getRootPath() + "/music/x.mp3", with
        // title "x".
        if (category.compareTo("book") == 0) {
            path = fileManager.getLocalStoragePath() + "/" + fileManager.getAppName();
        } else {
            path = fileManager.getRootPath();
        }
        if (subDir.length() == 0)
            path = path + "/" + category + "/" + name;
        else
            path = path + "/" + category + "/" + subDir + "/" + name;

        file = new File(path);

        String fileName = file.getName();
        // Unlike the File constructor, this cuts the extension even when the path is a folder.
        int dot = fileName.lastIndexOf('.');
        if (dot != -1) {
            fileName = fileName.substring(0, dot);
        }

        init(attrProvider, category, fileName);
    }

    public String getPath(){
        return file.getAbsolutePath();
    }

    public void init(StoreProvider attrProvider, String category, String title)
    {
        Resources res = attrProvider.getContext().getResources();
        // COMPLEX_UNIT_DIP multiplies by the display density and the cast truncates, so at density
        // 1.5 the thumbnail is 52 x 82 pixels.
        thumbWidth  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, res.getDisplayMetrics());
        thumbHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, res.getDisplayMetrics());
        // Every item built from the same provider shares this object, and the attribute accessors
        // below lock on it.
        store = attrProvider;
        this.title = title;
        this.category = category;
    }

    public void delete() {
        if(file.exists())
            deleteRecursive(file);
    }

    /**
     * listFiles is null for a plain file, so a file argument is simply deleted. For a folder, the
     * children are deleted first because File.delete removes only empty directories.
     */
    private void deleteRecursive(File fileOrDirectory) {
        File[] allFiles = fileOrDirectory.listFiles();
        if( allFiles != null ){
            for (File file : allFiles) {
                if (file.isDirectory())
                    deleteRecursive(file);
                else
                    file.delete();
            }
        }
        fileOrDirectory.delete();
    }

    @SuppressLint("DefaultLocale")
    private boolean isImageFile(ZipEntry en)
    {
        // Matching is by substring on the lower-cased entry name, so "cover.PNG" and "a.jpg.txt"
        // both count, while directory entries never do.
        String fname = en.getName().toLowerCase();
        if( (fname.contains(".jpg") || fname.contains(".jpeg") || fname.contains(".png") || fname.contains(".bmp") || fname.contains(".gif")) && !en.isDirectory() )
            return true;
        return false;
    }

    public Bitmap loadZipThumbnail()
    {
        if(file.isFile())
        {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }

            // The cache key is the MD5 of the absolute path written as 32 lower-case hex digits.
            // loadDefaultThumbnail uses the same key, so whichever bitmap was cached first for a
            // path is what both methods return.
            digest.update(file.getAbsolutePath().getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String s = Integer.toHexString(b & 0xFF);
                // Bytes below 0x10 are padded to two digits, e.g. 0x0a gives "0a" rather than "a",
                // so the key length stays fixed.
                if (s.length() == 1)
                    sb.append('0');
                sb.append(s);
            }
            Bitmap ret = null;

            ThumbnailCache cache = WeStoreApp.getThumbnailCache();
            if(cache != null) {
                // Cache failures are ignored and fall through to building the thumbnail.
                try {
                    ret = cache.get(sb.toString());
                    if(ret != null) return ret;
                } catch(Exception e) {}
            }

            try {
                ZipEntry cover = null;
                ZipFile za;

                // Entry names are decoded as EUC-KR, and the first entry in archive order that
                // isImageFile accepts becomes the cover.
                za = new ZipFile(file, Charset.forName("EUC-KR"));
                Enumeration<?> list = za.entries();
                ZipEntry en;
                while(list.hasMoreElements()){
                    en = (ZipEntry)list.nextElement();
                    if(isImageFile(en))
                    {
                        cover = en;
                        break;
                    }
                }
                if(cover != null) {
                    // The entry stream is opened twice because reading the orientation consumes
                    // the first stream.
                    int orientation = ImageUtil.getOrientation(za.getInputStream(cover));
                    Bitmap bitmapImage = ImageUtil.decodeRotated(za.getInputStream(cover), orientation);
                    if(bitmapImage != null) {
                        // The image is scaled to the exact thumbnail size without keeping its
                        // aspect ratio, and only a successfully decoded bitmap is cached.
                        ret = Bitmap.createScaledBitmap(bitmapImage, thumbWidth, thumbHeight, false);
                        if(cache != null)
                            cache.put(sb.toString(), ret);
                    } else {
                        ret = null;
                    }
                } else
                    ret = null;
                za.close();
            } catch(Exception e) {

            }
            // Any exception while reading the archive is swallowed, so the caller gets null or
            // whatever value was set before the failure.
            return ret;
        }
        return null;
    }
    
    public Bitmap loadDefaultThumbnail(Activity activity) {
        if(file.isFile())
        {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }

            digest.update(file.getAbsolutePath().getBytes());
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1)
                    sb.append('0');
                sb.append(s);
            }
            Bitmap ret = null;

            ThumbnailCache cache = WeStoreApp.getThumbnailCache();
            if(cache != null) {
                try {
                    ret = cache.get(sb.toString());
                    if(ret != null) return ret;
                } catch(Exception e) {}
            }

            try {
                // Every file gets the same bundled icon, scaled and cached under its own path key.
                ret = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_musicimage);
                ret = Bitmap.createScaledBitmap(ret, thumbWidth, thumbHeight, false);
                if(cache != null)
                    cache.put(sb.toString(), ret);
            } catch(Exception e) {
            }

            return ret;
        }

        return null;
    }

    public String getCategory()       { return category; }
    public File   getFile()           { return file; }
    public String getFileName()       { return file.getName(); }
    public String getTitle()          { return title; }

    /**
     * Reads and writes both synchronize on the shared store, so items from one provider never use
     * it concurrently through these methods.
     */
    public int    getIntAttribute(String key)   { synchronized (store) { return store.getIntAttribute(file, key);    } }
    public String getStringAttribute(String key){ synchronized (store) { return store.getStringAttribute(file, key); } }

    public String getParentRelativePath() {
        // The prefix is removed by length, not matched: with internalPath "/data/app" and parent
        // "/data/app/book/x", the result is "/book/x". A parent shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        String localrootPath = WeStoreApp.internalPath;
        String path = file.getParent();
        path = path.substring(localrootPath.length());
        return path;
    }

    public boolean checkHasZip() {
        int count = 0;
        boolean hasZip = false;
        try {
            // -1 means there is no stored answer and forces a scan; 1 means a nested zip was found
            // before; any other value counts as none.
            int result = getIntAttribute("HasZip");
            if(result == -1) {
                // not cached yet: scan the archive entries
                ZipFile za = new ZipFile(file, Charset.forName("EUC-KR"));
                Enumeration<?> list = za.entries();
                hasZip = false;
                // stays set once any entry lies in a subfolder
                boolean hasDir = false;

                while(list.hasMoreElements()){
                    ZipEntry en = (ZipEntry)list.nextElement();

                    String rname = en.getName();
                    // This takes the text after the last dot; a name with no dot yields the whole
                    // name, since -1 + 1 is 0.
                    String rext = rname.substring(rname.lastIndexOf(".")+1);
                    if(rname.indexOf(File.separatorChar) != -1)
                        hasDir = true;

                    // Only zips seen before the first entry with a separator count. For entries
                    // "x/a.zip" then "b.zip", no zip is found and count ends at 2; if "a.zip"
                    // comes first, the loop stops with count 0.
                    if(!hasDir && rext.equalsIgnoreCase("zip")) {
                        hasZip = true;
                        break;
                    }
                    count++;
                }
                za.close();
            } else if(result == 1)
                hasZip = true;
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
        }

        // The answer is written back even when it was read from the store, and after an exception
        // it records 0. total_count is written only after a scan that found no zip and saw at
        // least one entry.
        if(hasZip)
            putIntAttribute("HasZip", 1);
        else {
            putIntAttribute("HasZip", 0);
            if(count != 0)
                putIntAttribute("total_count", count);
        }
        return hasZip;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean checkIsZip() {
        boolean ret = false;
        try {
            int result = getIntAttribute("IsZip");
            if(result == -1) {
                ZipFile za = new ZipFile(file, Charset.forName("EUC-KR"));
                Enumeration<?> list = za.entries();
                // An archive that opens but has no entries counts as not a zip, as does any file
                // that fails to open.
                ret = list.hasMoreElements();
                za.close();
            } else if(result == 1)
                ret = true;
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
        }

        if(ret)
            putIntAttribute("IsZip", 1);
        else {
            putIntAttribute("IsZip", 0);
        }

        return ret;
    }

    public void rename(String newName)
    {
        // The new name is placed in the same folder. The result of renameTo is not checked and the
        // file field keeps the old path, so this item still refers to the old name afterwards.
        String path = file.getParent() + File.separator + newName;
        file.renameTo(new File(path));
    }

    public void putIntAttribute(String key, int value) {
        synchronized (store) {
            store.putIntAttribute(file, key, value);
        }
    }

    public void putStringAttribute(String key, String value) {
        synchronized (store) {
            store.putStringAttribute(file, key, value);
        }
    }
}
