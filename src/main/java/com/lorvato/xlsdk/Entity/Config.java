/*
 * Shared static settings: two fixed key strings, an app directory built under the device's
 * external storage with an audio subfolder, and public mutable strings that start empty.
 * getAliAPIStage reads DEPLOYMENT to pick a stage name.
 */
package com.lorvato.xlsdk.Entity;

import android.os.Environment;

import java.io.File;

public class Config {

    public static final String APP_ID = "com.iflytek.cloud.APP_ID";

    /**
     * Evaluated once at class initialization. The trailing separator lets AUDIO_DIR append a
     * folder name directly.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory() + File.separator +
            "lorvato" + File.separator;

    public static final String AUDIO_DIR = APP_DIR + "audio" + File.separator;

    public static final String ENVIRONMENT_ALPHA = "alpha";
    public static final String ENVIRONMENT_BETA = "beta";
    public static final String ENVIRONMENT_RELEASE = "release";

    public static String USER_ID = "";
    public static String SIGNATURE = "";
    public static String INIT_MESSAGE = "";
    public static String DEVICE_ID = "";
    public static String AUDIO_OSS_URL = "";
    public static String LOCATION_STRING = "";
    public static String NET_TYPE = "";

    /**
     * Must not be null, since a switch on a null String throws NullPointerException.
     */
    public static String DEPLOYMENT = "";

    public static final String SECRET_KEY = "com.lorvato.xl.secretKey";

    public static String getAliAPIStage() {
        String stage = ENVIRONMENT_RELEASE;

        // "alpha" maps to "test" and "beta" to "pre". Anything else, including "release" or the
        // initial empty string, maps to "release".
        switch (DEPLOYMENT) {
            case ENVIRONMENT_ALPHA:
                stage = "test";
                break;
            case ENVIRONMENT_BETA:
                stage = "pre";
                break;
            default:
                stage = "release";
        }

        return stage;
    }
}
