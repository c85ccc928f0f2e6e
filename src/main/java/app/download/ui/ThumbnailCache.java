/*
 * Keeps thumbnail bitmaps in two levels: an in-memory LRU sized in kilobytes and a disk LRU of
 * JPEG files in a "thumbnails" folder. put writes to both levels, but only when get finds nothing
 * for the key. get tries memory first, then decodes the disk copy. A bitmap found on disk is
 * returned without being added back to memory.
 */
package app.download.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import util.NetworkUtil;

/**
 * 썸네일 이미지 캐시
 * 메모리 캐시와 디스크 캐시 모두 사용
 */
public class ThumbnailCache {
    private final LruCache<String, Bitmap> memoryCache;
    private DiskLruCache diskCache;
    private final Context context;
    
    public ThumbnailCache(Context context) {
        this.context = context;
        
        // 메모리 캐시 크기 설정 (최대 메모리의 1/8 사용, KB 단위)
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: with a 256 MB heap limit, maxMemory is 262144 KB, so the cache holds up to
        // 32768 KB of bitmaps.
        final int cacheSize = maxMemory / 8;
        
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KB to match cacheSize, so a 100x100 ARGB_8888 bitmap (40000
                // bytes) counts as 39.
                return bitmap.getByteCount() / 1024;
            }
        };
        
        // 디스크 캐시 초기화
        // When it cannot be opened, diskCache stays null and put and get use the memory cache only.
        try {
            diskCache = DiskLruCache.open(
                    getDiskCacheDir(context),
                    1, // app version
                    1, // value count
                    500 * 1024 * 1024 // 500MB cache size
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private File getDiskCacheDir(Context context) {
        // The internal cache dir is used only when external storage is not mounted and NetworkUtil
        // reports it removable; in every other case the external cache dir from NetworkUtil is
        // used.
        String cachePath = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && NetworkUtil.isExternalStorageRemovable()
                ? context.getCacheDir().getPath()
                : NetworkUtil.getExternalCacheDir(context).getPath();
        return new File(cachePath + File.separator + "thumbnails");
    }
    
    public void put(String key, Bitmap bitmap) {
        // This check also reads the disk level, so a key already stored on disk is written to
        // neither memory nor disk.
        if (get(key) == null) {
            // 메모리 캐시에 저장
            memoryCache.put(key, bitmap);
            
            // 디스크 캐시에 저장
            try {
                DiskLruCache.Editor editor = diskCache == null ? null : diskCache.edit(key);
                if (editor != null) {
                    try (final OutputStream os = new BufferedOutputStream(editor.newOutputStream(0), 8192)) {
                        // The disk copy is JPEG at quality 70, so a bitmap decoded from disk can
                        // differ from the one held in memory and has no alpha channel.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
                        diskCache.flush();
                        editor.commit();
                    } catch (Exception e) {
                        // Aborting the edit discards the partly written entry, so a later get does
                        // not decode a half-written file.
                        editor.abort();
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public Bitmap get(String key) {
        // 메모리 캐시에서 먼저 가져오기
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        
        // 디스크 캐시에서 가져오기
        try {
            final DiskLruCache.Snapshot snapshot = diskCache == null ? null : diskCache.get(key);
            if (snapshot != null) {
                final InputStream is = snapshot.getInputStream(0);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is, 8192));
                }
                // Closing the snapshot closes its stream.
                snapshot.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return bitmap;
    }
}
