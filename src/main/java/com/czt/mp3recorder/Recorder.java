/*
 * Records MP3 audio into an app cache folder, naming each file by the number passed to start, and
 * trims that folder before each recording. start first prunes cached .mp3 files once the folder
 * reaches maxCacheSize, then builds a new MP3Recorder only if none is running. filePath is the
 * state shared by start, stop and cancel: stop returns it and cancel deletes it. Call start before
 * getVolume, since mRecorder stays null until then.
 */
package com.czt.mp3recorder;

import android.content.Context;

import com.gy.utils.file.FileUtils;
import com.gy.utils.file.SdcardUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class Recorder {

    private MP3Recorder mRecorder;
    /**
     * Ends with a separator, so file names are appended directly.
     */
    private String cachePath;
    private long maxCacheSize;
    private String filePath;

    public Recorder(Context context, long maxCacheSize) {
        cachePath = SdcardUtils.getUsableCacheDir(context).getAbsolutePath() + File.separator
                + "localrecord" + File.separator;
        File file = new File(cachePath);
        // Creates the folder and any missing parents; the result is not checked.
        file.mkdirs();
        this.maxCacheSize = maxCacheSize;
    }

    public void start(long filename) throws Exception {
        deleteCachedRecordFiles();
        if (mRecorder == null || !mRecorder.isRecording()) {
            // A start while recording keeps the running recording's path for stop and cancel.
            filePath = cachePath + filename + ".mp3";
            File file = new File(filePath);
            mRecorder = new MP3Recorder(file);
            mRecorder.start();
        }
    }

    /**
     * delete the mp3 file if the sum of their length reach the max cache size.
     */
    public void deleteCachedRecordFiles() {
        File file = new File(cachePath);
        long fileLen = FileUtils.getFileSize(cachePath);
        // Nothing is removed while the folder's total size is below the limit.
        if (fileLen >= maxCacheSize) {
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".mp3");
                }
            };
            String[] files = file.list(filenameFilter);
            if (files != null && files.length > 0) {
                Arrays.sort(files);

                // Names (start times in ms) sort as strings and the older half is deleted: with 5
                // files, indices 0 to 2. A lone file is deleted too.
                String[] oldest = Arrays.copyOfRange(files, 0, files.length - files.length / 2);
                for (String f : oldest) {
                    FileUtils.safeDelete(new File(cachePath + f));
                }
                // Rechecks the size, halving again until it falls below the limit or no .mp3 files
                // remain.
                deleteCachedRecordFiles();
            }
        }
    }

    public long getFreeSize() {
        long availableSize = SdcardUtils.getUsableCacheStorage();
        // Integer division by 1024 twice truncates, so 3,000,000 gives 2.
        return availableSize / 1024 / 1024;
    }

    public String stop() {
        if (isRecording()) {
            mRecorder.stop();
        }
        // Returns the last path even if nothing was recording, or null if start never ran.
        return filePath;
    }

    public void cancel() {
        // A recording that has already stopped is not deleted here.
        if (mRecorder != null && isRecording()) {
            mRecorder.stop();
            File file = new File(filePath);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }
    }

    public boolean isRecording() {
        return mRecorder != null && mRecorder.isRecording();
    }

    public int getVolume() {
        // Requires start to have run at least once.
        return mRecorder.getVolume();
    }
}
