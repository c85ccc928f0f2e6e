/*
 * Builds and serves the category tree of downloaded content kept under the app's folders on the
 * primary external volume and, when present, the secondary one. create makes one process-wide
 * instance. Its constructor checks that external storage is mounted and runs initContent, which
 * ensures the book, file and music folders and records each folder under the local app root as a
 * Category, paired with the same-named folder on the second volume. Listing calls find the
 * Category by name and wrap each child file in a FileItem tied to one shared StoreProvider. A
 * small pending list hands FileItems between callers by a timestamp key.
 */
package app.download.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.DradeLio.WeStoreApp;

import store.StoreProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class FileManager {
    /**
     * This is the handoff list read and written by addPendingItem and takePendingItem; entries
     * stay until taken.
     */
    private final ArrayList<PendingItem> pendingItems = new ArrayList<>();
    private final String appName;
    /**
     * appRootPath follows externalRootPath and is recomputed by getRootPath; getParentItem and
     * getParentFolderContents compare against it to detect the top of the tree.
     */
    private String  appRootPath    = null;
    private String  externalRootPath  = null;
    /**
     * localStoragePath is the first app-specific external files dir; externalStoragePath is the
     * second volume's, or empty when there is none.
     */
    private String  localStoragePath = null;
    private String  externalStoragePath = null;
    private final Context context;

    @SuppressLint("StaticFieldLeak")
    private static FileManager instance;
    /**
     * initContent rebuilds this list, in the order the local folder listing returns.
     */
    private final ArrayList<Category> categories;
    private StoreProvider attributeStore;

    /**
     * Pairs a FileItem with the millisecond key returned from addPendingItem.
     */
    public class PendingItem {
        public long timestamp;
        public FileItem item;
        PendingItem(long timestamp, FileItem item) {
            this.timestamp = timestamp;
            this.item = item;
        }
    }

    /**
     * The constructor throws when external storage is not mounted or initContent reports failure,
     * so no instance is stored in either case.
     */
    public FileManager(String appName, Context context) throws Exception {
        this.appName     = appName;
        this.context    = context;
        categories  = new ArrayList<>();

        //sdcard mount check
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new Exception("Can not found a external storage !");
        } else {
            Log.i("FileManager", "InitContent() FileManager Start");
            if (!initContent())
                throw new Exception("InitContent() Fail !");
        }
    }

    /*
    * findCategory
    * return Category(Class)
    * */
    private Category findCategory(String name) {
        // Names match ignoring case, and the first match in categories wins; returns null when
        // none matches.
        for(Category cat : categories) {
            if(cat.getName().equalsIgnoreCase(name))
                return cat;
        }
        return null;
    }

    /*
    * getInstance
    * return FileManager(Class)
    * */
    public static FileManager getInstance() {
        // Returns null until create has succeeded; FileItem's path constructor calls this, so
        // create must run first.
        return instance;
    }

    /*
    * create
    * return FileManager(Class)
    * */
    public static FileManager create(String appName, Context context) throws Exception {
        // Later calls return the existing instance and ignore their arguments.
        if(instance == null)
            instance = new FileManager(appName, context);
        return instance;
    }

    /*
    * getAppName
    * return String(app name)
    * */
    public String getAppName() {
        return appName;
    }

    /*
    * getRootPath
    * return String(Root Path)
    * */
    public String getRootPath() {
         // Each call rereads the stored storage path, falling back to the last known value, and
         // overwrites both externalRootPath and appRootPath, which changes what getParentItem
         // compares against.
         SharedPreferences prefs = context.getSharedPreferences("APPINFO", Context.MODE_PRIVATE);
        externalRootPath = prefs.getString(WeStoreApp.storagePathKey, externalRootPath);
        appRootPath = externalRootPath + "/" + appName;
        return appRootPath;
    }

    /*
    * initContent
    * builds the category list from the local and external storage folders
    * */
    public boolean initContent() {
        Log.i("FileManager", "FileManager InitContent start");

        // The store is made once and kept across rescans, so FileItems created before and after a
        // rescan share it.
        if(attributeStore == null){
            attributeStore = new StoreProvider(context);
        }

        File[] externalStorageVolumes = context.getExternalFilesDirs(null);
        // The default root is the first volume's app files dir, replaced by the preference value
        // when one is stored.
        externalRootPath = externalStorageVolumes[0].getPath();
        SharedPreferences prefs = context.getSharedPreferences("APPINFO", Context.MODE_PRIVATE);
        externalRootPath = prefs.getString(WeStoreApp.storagePathKey, externalRootPath);

        externalStorageVolumes = context.getExternalFilesDirs(null);
        localStoragePath = externalStorageVolumes[0].getPath();
        
        externalStoragePath = "";
        externalStorageVolumes = context.getExternalFilesDirs(null);   
        // The second entry of getExternalFilesDirs is the secondary volume; it may be missing or
        // null when that volume is unavailable, which leaves the path empty.
        if(externalStorageVolumes != null && externalStorageVolumes.length >= 2) {    	
        	if(externalStorageVolumes[1] != null)
        		externalStoragePath = externalStorageVolumes[1].getAbsolutePath();
        }

        Log.d("FileManager", "InitContent mPathLocalStorage : " + localStoragePath);
        Log.d("FileManager", "InitContent mPathExternalStorage : " + externalStoragePath);
        appRootPath = externalRootPath + "/" + appName;

        // The three standard category folders are ensured before scanning so the listing below can
        // find them.
        FileUtils.ensureDirectory(localStoragePath);
        FileUtils.ensureDirectory(localStoragePath + "/" + appName);
        FileUtils.ensureDirectory(localStoragePath + "/" + appName + "/book");
        FileUtils.ensureDirectory(localStoragePath + "/" + appName + "/file");
        FileUtils.ensureDirectory(localStoragePath + "/" + appName + "/music");

        if(externalStoragePath != null && externalStoragePath.length() > 0) {
            FileUtils.ensureDirectory(externalStoragePath);
            FileUtils.ensureDirectory(externalStoragePath + "/" + appName);
            FileUtils.ensureDirectory(externalStoragePath + "/" + appName + "/book");
            FileUtils.ensureDirectory(externalStoragePath + "/" + appName + "/file");
            FileUtils.ensureDirectory(externalStoragePath + "/" + appName + "/music");
        }

        File localFile = new File(localStoragePath + "/" + appName);
        // With no second volume this becomes "/" + appName, which is then checked like any other
        // path.
        File externalFile = new File(externalStoragePath + "/" + appName);
        // Maps exact folder names to local categories so second-volume folders can be paired. This
        // lookup is case-sensitive, unlike findCategory.
        Map<String, Category> catmap = new HashMap<>();

        // Clearing before the rescan keeps categories from duplicating when initContent runs
        // again, as getContents can trigger.
        if( categories != null && categories.size() != 0 ) {
            categories.clear();
        }

        if(localFile.exists()) {
            Log.d("FileManager", "InitContent localFile exist");
            File[] directories = localFile.listFiles();

            if( directories != null ) {
                for (File file : directories) {
                    Log.i("FileManager", "FileManager localFile check : " + file.getAbsolutePath());
                    // Only folders become categories; plain files directly under the app root are
                    // skipped.
                    if (file.isDirectory()) {
                        Log.i("FileManager", "FileManager localFile add : " + file.getName());
                        Category cat = new Category(file);
                        categories.add(cat);
                        catmap.put(file.getName(), cat);
                        Log.d("FileManager", "Category Add : " + file.getName()+"/"+cat.getName());
                    } else {
                        Log.i("FileManager", "FileManager localFile not directory : " + file.getName());
                    }
                }
            }

        }

        if(externalFile.exists()) {
            Log.d("FileManager", "InitContent externalFile exist");

            File[] sub_directories = externalFile.listFiles();
            if( sub_directories != null ) {

                for (File file : sub_directories) {
                    Log.i("FileManager", "FileManager externalFile check : " + file.getAbsolutePath());

                    if (file.isDirectory()) {
                        Log.i("FileManager", "FileManager isDirectory : " + file.getAbsolutePath());
                        Category cat = catmap.get(file.getName());
                        Log.d("FileManager", "Category Add : " + file.getName());
                        // A second-volume folder is attached only when a local folder of the same
                        // name exists, so folders found only on the second volume are not listed.
                        if(cat != null) {
                            cat.setExtraDir(file);
                            Log.d("FileManager", "Category is sd file : " + file.getName()+"/"+cat.getName());
                        } else {
                            Log.i("FileManager", "FileManager externalFile empty : " + file.getAbsolutePath());
                        }
                    } else {
                        Log.i("FileManager", "FileManager isDirectory false : " + file.getAbsolutePath());
                    }
                }
            }

        } else {
            Log.d("FileManager", "InitContent externalFile files no exist : "+externalFile);
        }
        return true;
    }

    /*
    * createFileItem
    * return FileItem(Class) - item
    * */
    public FileItem createFileItem(String category, String subDir, String name) {
        // The item shares this manager's attribute store, and FileItem resolves the path from
        // category, subDir and name.
        return new FileItem(attributeStore, category, subDir, name);
    }

    /*
    * getChildren
    * return ArrayList<FileItem> - category contents
    * */
    public ArrayList<FileItem> getChildren(FileItem item) {
        // An unknown category yields an empty list here, whereas getContents and getParentContents
        // return null.
        Category cat = findCategory(item.getCategory());
        if(cat == null) {
            return new ArrayList<>();
        }
        return cat.getFolderContents(item);
    }

    /*
    * getContents
    * return ArrayList<FileItem> - category contents
    * */
    public ArrayList<FileItem> getContents(String category) {
        Log.d("FileManager", "getContents start : " + category);

        Category cat = findCategory(category);
        if(cat == null) {
            // One rescan picks up category folders created since the last scan; the method returns
            // null if the name is still unknown.
            initContent();
            cat = findCategory(category);
            if(cat == null)
                return null;
        }
        // A null item asks the category for its full top-level listing across both volumes.
        return cat.getFolderContents(null);
    }

    /*
    * getAttributeStore
    * return StoreProvider(Class)
    * */
    public StoreProvider getAttributeStore() {
        return attributeStore;
    }

    /*
    * getParentItem
    * return FileItem(Class)
    * */
    public FileItem getParentItem(FileItem item) {
        if(item == null)
            return null;
        File parent = item.getFile().getParentFile();
        // This is an exact string match against appRootPath, which comes from the storage
        // preference; the parent item keeps the child's category.
        if(parent.getAbsolutePath().equals(appRootPath))
            return null;
        return  new FileItem(attributeStore, item.getCategory(), parent);
    }

    /*
    * getParentContents
    * return ArrayList<FileItem> - category contents
    * */
    public ArrayList<FileItem> getParentContents(FileItem item) {
        Category cat = findCategory(item.getCategory());
        if(cat == null)
            return null;
        // Returns null when the category is unknown; Category also returns null when the parent is
        // the app root or not a folder.
        return cat.getParentFolderContents(item);
    }

    /*
    * getLocalStoragePath
    * return String(Local Storage Path)
    * */
    public String getLocalStoragePath() {
        return localStoragePath;
    }

    /*
    * isInCategory (Type:Boolean)
    * */
    public boolean isInCategory(FileItem item)
    {
        if(item == null)
            return false;

        Category cat = findCategory(item.getCategory());
        if(cat == null)
            return false;

        return cat.isCategoryRoot(item);
    }

    /*
    * takePendingItem
    * return FileItem(Class) - item
    * */
    public FileItem takePendingItem(Long timestamp)
    {
        FileItem item = null;
        // The loop compares the unboxed key, so a null timestamp throws NullPointerException. The
        // removal inside the loop is followed at once by break, so the iterator is not advanced
        // after the change. Two items added in the same millisecond share a key and are taken in
        // insertion order.
        for(PendingItem pendingItem : pendingItems) {
            if(pendingItem.timestamp == timestamp) {
                item = pendingItem.item;
                pendingItems.remove(pendingItem);
                break;
            }
        }
        return item;
    }

    /*
    * addPendingItem
    * */
    public Long addPendingItem(FileItem item)
    {
        // The key is the current epoch time in milliseconds.
        long timestamp = new Date().getTime();
        pendingItems.add(new PendingItem(timestamp, item));
        return timestamp;
    }

    /**
     * One local category folder plus an optional same-named folder on the secondary volume. A
     * single contents list is reused by every listing call; the pages list from several threads
     * at once, so each call fills it in turn and hands out a copy.
     */
    public class Category {
        private final File dir;
        private File extraDir = null;
        /**
         * This is a reused buffer: every listing clears and refills it under the Category lock,
         * and callers get a copy.
         */
        private final ArrayList<FileItem> contents = new ArrayList<>();

        Category(File dir) {
            this.dir = dir;
        }

        /**
         * Called only from getFolderContents, which holds the lock. Local files come before
         * second-volume files, each group in listFiles order.
         */
        private void loadContents() {
            File[] allFiles = null;

            contents.clear();

            allFiles = dir.listFiles();
            if(allFiles != null) {
                for (File file : allFiles) {
                    // Items take the category folder's name as their category, whichever volume
                    // they came from.
                    contents.add(new FileItem(attributeStore, dir.getName(), file));
                }
            }

            if(extraDir != null) {
                allFiles = extraDir.listFiles();
                if(allFiles != null) {
                    for (File file : allFiles) {
                        contents.add(new FileItem(attributeStore, dir.getName(), file));
                    }
                }
            }
        }

        public void setExtraDir(File extraDir) {
            this.extraDir = extraDir;
        }

        /*
        * getFolderContents
        * return ArrayList<FileItem> - category contents
        * */
        public synchronized ArrayList<FileItem> getFolderContents(FileItem fi) {
            File[] filelist = null;
            File file = null;

            // There are three cases: null lists the whole category; a folder at either category
            // root lists both category folders merged; any other folder lists only its own
            // children.
            if(fi == null) {
                loadContents();
            } else {
                file = fi.getFile();
                Log.i("FileManager", "getFileContents file "+file.getAbsolutePath());
                Log.i("FileManager", "getFileContents category :  "+fi.getCategory());

                // For a plain-file item nothing is reloaded, so the returned copy holds whatever
                // the previous call left in the buffer.
                if(file.isDirectory()) {
                    contents.clear();
                    String file_path = file.getAbsolutePath();
                    // Root detection rebuilds the expected paths from the manager fields and
                    // compares them exactly. When the item is the second-volume root, dir is still
                    // listed first, so the merged result is the same either way.
                    if(file_path.compareTo(localStoragePath + "/" + appName + "/" + fi.getCategory()) == 0 ||
                            file_path.compareTo(externalStoragePath + "/" + appName + "/" + fi.getCategory()) == 0) {
                        filelist = dir.listFiles();
                        if(filelist != null) {
                            for (File addfile : filelist) {
                                Log.i("FileManager", "getFileContents mFileContentList.add : "+addfile.getAbsolutePath());
                                contents.add(new FileItem(attributeStore, dir.getName(), addfile));
                            }
                        }
                        else {
                            Log.i("FileManager", "getParentFileContents filelist is null : "+file_path+" => "+
                                    localStoragePath + "/" + appName + "/" + fi.getCategory()+" / "+
                                    externalStoragePath + "/" + appName + "/" + fi.getCategory());
                        }

                        if(extraDir != null) {
                            filelist = extraDir.listFiles();
                            if(filelist != null) {
                                for (File addfile : filelist) {
                                    contents.add(new FileItem(attributeStore, dir.getName(), addfile));
                                }
                            }
                        }
                    } else {
                        filelist = file.listFiles();
                        if(filelist != null) {
                            for (File addfile : filelist) {
                                contents.add(new FileItem(attributeStore, dir.getName(), addfile));
                            }
                        }
                    }
                }
            }
            // The copy keeps later calls from changing a list a caller already holds.
            return new ArrayList<>(contents);
        }

        /*
        * getName
        * return String
        * */
        public String getName() {
            return dir.getName();
        }

        /*
        * getParentFolderContents
        * return ArrayList<FileItem> - category contents
        * */
        public synchronized ArrayList<FileItem> getParentFolderContents(FileItem fi) {
            File[] filelist = null;

            // Returns null at the top of the tree, when the item's parent equals appRootPath
            // ignoring case.
            if(appRootPath.equalsIgnoreCase(fi.getFile().getParent()))
                return null;

            File file = null;
            file = fi.getFile().getParentFile();

            Log.i("FileManager", "getParentFileContents file "+file.getAbsolutePath());
            Log.i("FileManager", "getParentFileContents category :  "+fi.getCategory());

            // The parent is listed with the same rules as getFolderContents: a category root
            // merges both volumes, and any other folder lists only its own children.
            if(file.isDirectory()) {
                contents.clear();
                String file_path = file.getAbsolutePath();
                if(file_path.compareTo(localStoragePath + "/" + appName + "/" + fi.getCategory()) == 0 ||
                        file_path.compareTo(externalStoragePath + "/" + appName + "/" + fi.getCategory()) == 0) {
                    filelist = dir.listFiles();
                    if(filelist != null) {
                        for (File addfile : filelist) {
                            Log.i("FileManager", "getParentFileContents mFileContentList.add : "+addfile.getAbsolutePath());
                            contents.add(new FileItem(attributeStore, dir.getName(), addfile));
                        }
                    }
                    else {
                        Log.i("FileManager", "getParentFileContents filelist is null : "+file_path+" => "+
                                localStoragePath + "/" + appName + "/" + fi.getCategory()+" / "+
                                externalStoragePath + "/" + appName + "/" + fi.getCategory());
                    }

                    if(extraDir != null) {
                        filelist = extraDir.listFiles();
                        if(filelist != null) {
                            for (File addfile : filelist) {
                                contents.add(new FileItem(attributeStore, dir.getName(), addfile));
                            }
                        }
                    }
                } else {
                    filelist = file.listFiles();
                    if(filelist != null) {
                        for (File addfile : filelist) {
                            contents.add(new FileItem(attributeStore, dir.getName(), addfile));
                        }
                    }
                }
            }
            else {
                // Returns null when the parent is not an existing folder.
                return null;
            }
            return new ArrayList<>(contents);
        }

        /*
        *  isCategoryRoot
        * return boolean (item lies directly in a category folder)
        * */
        public boolean isCategoryRoot(FileItem fi) {
            // getPath strings are compared exactly, so an item directly inside the local music
            // folder is a root item, while one inside a subfolder of it is not.
            String pathInternal = dir.getPath();
            String pathExternal = null;

            if(extraDir != null)
                pathExternal = extraDir.getPath();

            if(pathInternal.equals(fi.getFile().getParent()) ||
                    (pathExternal != null && pathExternal.equals(fi.getFile().getParent()))) {
                return true;
            }
            return false;
        }
    }
}
