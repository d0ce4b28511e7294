package com.lorvato.xlsdk.UCControl;

import com.lorvato.xlsdk.Entity.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The voice user service: registers this app install and gives its user id.
 */
public class ApiClient {
    private static final String USER_SERVICE_URL = "http://voice-user.example/userservice";

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * POSTs the app's identity (form fields appId, deviceId, packageName, sha1, secretKey; the
     * deployment stage in header X-Ca-Stage). The service answers HTTP 200 with
     * {"code":"200","content":"&lt;user id&gt;"} or {"code":"&lt;error&gt;","message":"..."};
     * the callback runs on an okhttp thread.
     */
    public static void userservice(String appId, String deviceId, String packageName, String sha1,
                                   String secretKey, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("appId", text(appId))
                .add("deviceId", text(deviceId))
                .add("packageName", text(packageName))
                .add("sha1", text(sha1))
                .add("secretKey", text(secretKey))
                .build();
        Request request = new Request.Builder()
                .url(USER_SERVICE_URL)
                .header("X-Ca-Stage", Config.getAliAPIStage())
                .post(body)
                .build();
        sClient.newCall(request).enqueue(callback);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
