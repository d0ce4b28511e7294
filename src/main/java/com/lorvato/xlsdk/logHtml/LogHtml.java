/*
 * Writes each line to logcat at once and moves file writes onto one background thread, so callers
 * never wait on storage. init sets the directory that write reads; until init runs, lines reach
 * logcat only. Each write captures its time on the calling thread and queues a task that appends
 * one HTML paragraph to that day's file.
 */
package com.lorvato.xlsdk.logHtml;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local SDK log: each line goes to logcat and, after init, is appended on a background thread to
 * an HTML page per day, &lt;external storage&gt;/&lt;dir&gt;/log/yyyyMMdd.html (errors in red).
 * Failures to write are ignored.
 */
public class LogHtml {
    /**
     * One thread runs the writes in the order they were queued, so lines in a file keep call order
     * and two tasks never append to the same file at once.
     */
    private static final ExecutorService sWriter = Executors.newSingleThreadExecutor();
    private static volatile File sDir;

    public static void init(String dir) {
        sDir = new File(Environment.getExternalStorageDirectory(), dir + File.separator + "log");
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        write(false, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        write(true, tag, msg);
    }

    private static void write(final boolean error, final String tag, final String msg) {
        final File dir = sDir;
        if (dir == null) {
            return;
        }
        // Taken before queuing, so both the line's time and its day file follow the call rather
        // than the moment the task runs; a call just before midnight still lands in that day's
        // file.
        final Date time = new Date();
        sWriter.execute(new Runnable() {
            @Override
            public void run() {
                // SimpleDateFormat is not thread-safe, so each task makes its own.
                File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(time) + ".html");
                Writer out = null;
                try {
                    // The header is written only when the file did not exist yet, and the
                    // directory is created only in that case.
                    boolean isNew = !file.exists();
                    if (isNew && !dir.isDirectory() && !dir.mkdirs()) {
                        return;
                    }
                    out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                    if (isNew) {
                        out.write("<html><head><meta charset=\"utf-8\"><title>lorvato</title></head><body>\n");
                    }
                    out.write("<p" + (error ? " style=\"color:red\"" : "") + ">"
                            + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(time) + " "
                            + TextUtils.htmlEncode(String.valueOf(tag)) + ": "
                            + TextUtils.htmlEncode(String.valueOf(msg)) + "</p>\n");
                } catch (IOException ignored) {
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });
    }
}
