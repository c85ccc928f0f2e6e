package app.download.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.DradeLio.WeStoreApp;

import java.io.File;
import java.text.NumberFormat;

/**
 * 파일 관련 유틸리티
 */
public class FileUtils {
    
    /**
     * 디렉토리 재귀적 삭제
     */
    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so a file argument
        // skips the loop and is only deleted at the end.
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File childFile : contents) {
                if (childFile.isDirectory()) {
                    deleteRecursively(childFile);
                } else {
                    childFile.delete();
                }
            }
        }
        // A directory can only be removed once it is empty, which is why its children are deleted
        // first.
        file.delete();
    }
    
    /**
     * 용량 포맷팅
     * @param size 바이트 단위 크기
     * @param lastUnit 표시할 최대 단위 (BYTE, KB, MB, GB)
     */
    public static String formatSize(long size, String lastUnit) {
        String[] units = {"BYTE", "KB", "MB", "GB"};
        String formatted = "0" + units[0];
        
        // Zero and negative sizes give "0BYTE".
        if (1 > size) {
            return formatted;
        }
        
        double result = size;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        
        // Divides by 1024 until the next step would drop below 1 or lastUnit is reached. For
        // example, 1536 becomes "1.5KB", and 5242880 with lastUnit "KB" becomes "5,120KB" with the
        // default locale's grouping.
        for (int i = 0; i < 4; i++) {
            final String currentUnit = units[i];
            final double nextResult = result / 1024.0;
            
            if (nextResult < 1.0 || currentUnit.equals(lastUnit)) {
                return nf.format(result) + currentUnit;
            }
            
            result = nextResult;
        }
        
        // Reached only when lastUnit matches none of the units and the size is at least 1024 GB.
        // The result is then "0BYTE".
        return formatted;
    }
    
    /**
     * 디렉토리 생성
     * @param path 생성할 디렉토리 경로
     */
    public static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            try {
                // mkdirs also creates missing parent folders; its boolean result is not checked.
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 외부 저장소 마운트 상태 확인
     * @return 마운트 여부
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 저장소 여유 공간 확인
     * @param context 컨텍스트
     * @return 여유 공간 (바이트)
     */
    public static long getStorageFreeSpace(Context context) {
        // Entry 0 is the primary volume's app directory, null while that volume is unavailable. It
        // is used only when no storage path preference has been saved.
        File[] paths = context.getExternalFilesDirs(null);
        String defaultStoragePath = paths[0] != null ? paths[0].getPath() : "";
        SharedPreferences settings = context.getSharedPreferences("APPINFO",
                Context.MODE_PRIVATE);
        String StoragePath = settings.getString(WeStoreApp.storagePathKey, defaultStoragePath);
        File storagePathFile = new File(StoragePath);

        return getFreeBytes(storagePathFile);
    }

    /**
     * Free space in bytes
     */
    private static long getFreeBytes(File path) {
        // Returns 0 when the path does not name an existing partition.
        return path.getFreeSpace();
    }
    
    /**
     * 저장소 사용량 텍스트 가져오기
     * @param context 컨텍스트
     * @param internal true: 내부 저장소, false: 외부 저장소
     */
    public static String getStorageUsageText(Context context, boolean internal) {
        // Both kinds of storage give an empty string while primary external storage is not
        // mounted.
        if (!isExternalStorageMounted()) {
            return "";
        }
        
        SharedPreferences settings = context.getSharedPreferences("APPINFO",
                Context.MODE_PRIVATE);
        String StoragePath = settings.getString(WeStoreApp.internalStoragePathKey, "");
        String extStoragePath = settings.getString(WeStoreApp.sdcardStoragePathKey, "");
        
        String usedText;
        
        if (internal) {
            File storagePathFile = StoragePath != null ? new File(StoragePath) : null;
            // A missing path gives 0 for both total and free space, so the text reads
            // "0BYTE/0BYTE".
            long storagetotal = getTotalBytes(storagePathFile);
            long freespace = StoragePath != null ? getFreeBytes(new File(StoragePath)) : 0;
            long usedSpace = storagetotal - freespace;
            // Both values are capped at GB, giving text such as "12.5GB/64GB".
            String totalText = formatSize(storagetotal, "GB");
            String usedSpaceText = formatSize(usedSpace, "GB");
            usedText = usedSpaceText + "/" + totalText;
        } else {
            if (extStoragePath == null || extStoragePath.length() <= 0) {
                return "";
            }
            long storagetotal = getTotalBytes(new File(extStoragePath));
            long freespace = getFreeBytes(new File(extStoragePath));
            long usedSpace = storagetotal - freespace;
            String totalText = formatSize(storagetotal, "GB");
            String usedSpaceText = formatSize(usedSpace, "GB");
            usedText = usedSpaceText + "/" + totalText;
        }
        
        return usedText;
    }
    
    /**
     * Total size in bytes
     */
    private static long getTotalBytes(File path) {
        if (path == null || !path.exists()) {
            return 0;
        }
        
        return path.getTotalSpace();
    }
    
    /**
     * 저장소 경로 초기화
     * @param context 컨텍스트
     */
    public static void initStoragePaths(Context context) {
        File[] paths = context.getExternalFilesDirs(null);
        
        // With a second volume present, or while the primary one is unavailable (a null entry 0),
        // neither preference is written, so earlier values or the callers' defaults stay in effect.
        if ((paths != null && paths.length >= 2 && paths[1] != null) || paths[0] == null) {
            // SD카드가 있는 경우 기본 경로를 저장하지 않음
            return;
        }
        
        SharedPreferences.Editor editor = context.getSharedPreferences("APPINFO",
                Context.MODE_PRIVATE).edit();
        String storagePath = context.getExternalFilesDirs(null)[0].getPath();
        editor.putString(WeStoreApp.internalStoragePathKey, storagePath);
        editor.putString(WeStoreApp.storagePathKey, storagePath);
        editor.apply();
    }
}
