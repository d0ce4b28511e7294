/*
 * Runs one upload pass for each matching start request and stops when the pass ends.
 * onStartCommand turns away requests with another action or any that arrive before
 * setBusinessBootApplication; otherwise it runs uploadAll on a new thread. uploadAll turns each
 * file name into its URL with uploadUrl, sends the file, and deletes it after a success reply.
 */
package com.lorvato.xlsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorvato.BusinessBootApplication;
import com.lorvato.xlsdk.Entity.Config;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the recordings the recogniser saved (Config.AUDIO_DIR, named
 * &lt;package&gt;_&lt;user uuid&gt;_&lt;yyyyMMdd&gt;_&lt;time&gt;.wav) with HTTP PUT to the URL
 * IFlyRecognizer gave them (http://recordings.example/&lt;package&gt;/&lt;uuid&gt;/&lt;yyyyMMdd&gt;/&lt;time&gt;.wav),
 * deleting each one the server took. Runs on ACTION_UPLOAD, once the SDK has built its
 * connection (setBusinessBootApplication), on a background thread, then stops.
 */
public class RecordUploadService extends Service {
    private static final String TAG = "RecordUploadService";
    private static final String ACTION_UPLOAD = "com.lorvato.xlsdk.upload.ACTION_UPLOAD";
    private static final String UPLOAD_HOST = "http://recordings.example/";
    private static final MediaType WAV = MediaType.parse("audio/wav");

    /**
     * Only checked for null; while it is unset, every upload request is turned away.
     */
    private static volatile BusinessBootApplication sBusinessBootApplication;

    public static void setBusinessBootApplication(BusinessBootApplication businessBootApplication) {
        sBusinessBootApplication = businessBootApplication;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_UPLOAD.equals(intent.getAction()) || sBusinessBootApplication == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread("RecordUpload") {
            @Override
            public void run() {
                uploadAll();
                // stopSelf with this startId stops the service only if no later start has arrived,
                // so a newer pass keeps it running.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void uploadAll() {
        File[] files = new File(Config.AUDIO_DIR).listFiles();
        // listFiles gives null when the directory is missing or unreadable, and then there is
        // nothing to send.
        if (files == null) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().writeTimeout(30, TimeUnit.SECONDS).build();
        for (File file : files) {
            String url = uploadUrl(file.getName());
            if (url == null) {
                continue;
            }
            Request request = new Request.Builder().url(url).put(RequestBody.create(WAV, file)).build();
            // try-with-resources closes each response; a failed or rejected upload keeps the file
            // for a later pass, and the loop moves on to the next file.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && !file.delete()) {
                    Log.e(TAG, "cannot delete " + file);
                }
            } catch (Exception e) {
                Log.e(TAG, "upload failed: " + file.getName() + " " + e);
            }
        }
    }

    /** The upload URL for a recording's file name, or null for other files. */
    private static String uploadUrl(String name) {
        if (!name.endsWith(".wav")) {
            return null;
        }
        // Drops the .wav suffix and requires exactly four underscore-separated parts: x_y_z_w.wav
        // becomes UPLOAD_HOST + x/y/z/w.wav, while a name with three or five parts gets null and
        // is skipped.
        String[] parts = name.substring(0, name.length() - 4).split("_");
        if (parts.length != 4) {
            return null;
        }
        return UPLOAD_HOST + parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3] + ".wav";
    }
}
