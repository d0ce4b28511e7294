package com.gy.utils.file;

import com.gy.utils.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. copyFiles and deleteFiles work on a background thread and report there.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /** copyFiles mode: overwrite files that exist in the destination. */
    public static final int COPY_OVERWRITE = 0;
    /** copyFiles mode: keep files that exist in the destination. */
    public static final int COPY_SKIP_EXISTING = 1;
    /** copyFiles mode: copy a file only when the destination lacks it or its length differs. */
    public static final int COPY_REPLACE_DIFFERENT = 2;

    public interface OnCopyCallback {
        void onCopying(File file, long totalSize, long process);

        void onCopyFile(File file);

        void onCopyFinished();
    }

    public interface OnDeleteCallback {
        void onDeleteFile(File file);

        void onDeleteFinished();
    }

    /**
     * Copies the files under srcDir (sub folders kept) into dstDir, as mode says. onCopyFinished comes
     * once at the end, also when srcDir is null or missing.
     */
    public static void copyFiles(final String srcDir, final String dstDir, final int mode, final OnCopyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (srcDir != null && dstDir != null) {
                        File src = new File(srcDir);
                        File dst = new File(dstDir);
                        if (src.isDirectory() && !src.getCanonicalFile().equals(dst.getCanonicalFile())) {
                            copyDir(src, dst, mode, callback);
                        }
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "copyFiles " + srcDir + " -> " + dstDir + ": " + e);
                }
                if (callback != null) {
                    callback.onCopyFinished();
                }
            }
        }, "FileUtils-copy").start();
    }

    private static void copyDir(File src, File dst, int mode, OnCopyCallback callback) {
        File[] files = src.listFiles();
        if (files == null) {
            return;
        }
        dst.mkdirs();
        for (File f : files) {
            File target = new File(dst, f.getName());
            if (f.isDirectory()) {
                copyDir(f, target, mode, callback);
                continue;
            }
            if (target.exists() && (mode == COPY_SKIP_EXISTING
                    || (mode == COPY_REPLACE_DIFFERENT && target.length() == f.length()))) {
                continue;
            }
            try {
                copyFile(f, target, callback);
                if (callback != null) {
                    callback.onCopyFile(target);
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "copy " + f + ": " + e);
                target.delete();
            }
        }
    }

    private static void copyFile(File src, File dst, OnCopyCallback callback) throws IOException {
        long total = src.length();
        long done = 0;
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (callback != null) {
                    callback.onCopying(src, total, done);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Size in bytes of a file, or of every file under a folder; 0 when missing.
     */
    public static long getFileSize(String path) {
        return path == null ? 0 : sizeOf(new File(path));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += sizeOf(f);
            }
        }
        return size;
    }

    /**
     * Deletes the files and folders under path (path itself stays), reporting each file, then
     * onDeleteFinished.
     */
    public static void deleteFiles(final String path, final OnDeleteCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (path != null) {
                    File[] files = new File(path).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            deleteTree(f, callback);
                        }
                    }
                }
                if (callback != null) {
                    callback.onDeleteFinished();
                }
            }
        }, "FileUtils-delete").start();
    }

    private static void deleteTree(File file, OnDeleteCallback callback) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteTree(f, callback);
            }
        }
        boolean isFile = file.isFile();
        safeDelete(file);
        if (isFile && callback != null) {
            callback.onDeleteFile(file);
        }
    }

    /**
     * Deletes a file, renaming it first so that a new file of the same name is never caught by a
     * pending delete.
     */
    public static void safeDelete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File renamed = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        if (file.renameTo(renamed)) {
            renamed.delete();
        } else {
            file.delete();
        }
    }
}
