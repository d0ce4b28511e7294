package com.gy.utils.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps files: on external storage when it is mounted, else in internal storage.
 */
public class SdcardUtils {

    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Folder for downloaded mp3 files (made if missing), without a trailing separator.
     */
    public static String getUsableDownloadMp3Dir(Context context) {
        File base = getExternalFileDir(context, Environment.DIRECTORY_DOWNLOADS);
        if (base == null) {
            base = getFileDir(context);
        }
        File dir = new File(base, "mp3");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static File getFileDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * The app's external files folder of that type, null when external storage is not there.
     */
    public static File getExternalFileDir(Context context, String type) {
        if (!isExternalMounted()) {
            return null;
        }
        try {
            return context.getExternalFilesDir(type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Root of external storage, null when it is not mounted.
     */
    public static File getExternalRootDir() {
        return isExternalMounted() ? Environment.getExternalStorageDirectory() : null;
    }

    public static File getCacheDir(Context context) {
        return getUsableCacheDir(context);
    }

    /**
     * The external cache folder when there is one, else the internal one.
     */
    public static File getUsableCacheDir(Context context) {
        File dir = isExternalMounted() ? context.getExternalCacheDir() : null;
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Free bytes where the cache lives (read from the nearest folder that exists).
     */
    public static long getUsableCacheStorage() {
        File dir = isExternalMounted() ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }
}
