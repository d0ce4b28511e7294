/*
 * Each public fetch method wraps its reply parsing in a BodyHandler and passes it to request,
 * which checks the url, then on a pool thread opens an HttpURLConnection, writes the form body for
 * a POST, checks the status, reads the whole reply into memory and hands the bytes to the handler.
 * The handler's result, or any failure as text through deliverError, is posted to the main
 * handler. One instance owns one Gson, one main-thread Handler and one thread pool, all shared by
 * its requests. object2JsonStr and jsonStr2Object use the same Gson but run synchronously on the
 * caller's thread.
 */
package com.gy.utils.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gy.utils.log.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous HTTP of the app. Requests run on a small pool of background threads (the JVM proxy
 * settings apply); every listener is called on the main thread. getObject/postObject map the
 * {@code data} member of the reply envelope {@code {"result":"success","data":{...}}} onto the class.
 */
public class HttpUtils implements IHttpRequest {
    private static final String TAG = "HttpUtils";
    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s between reads, applied to every
     * request.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Gson mGson = new Gson();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Four core and four maximum threads with an unbounded queue, so at most four requests run at
     * once and later ones wait in arrival order.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            // Daemon threads keep an unfinished request from holding the JVM open.
            t.setDaemon(true);
            return t;
        }
    });

    {
        // This initializer runs after the field initializers, so mExecutor exists here; it lets
        // even the core threads end after 30 s idle, so an idle instance holds no threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Cuts the query ("?...") off a url; null gives "".
     */
    public static String removeGetParams(String url) {
        if (url == null) {
            return "";
        }
        int pos = url.indexOf('?');
        return pos < 0 ? url : url.substring(0, pos);
    }

    @Override
    public void getString(final String url, final OnRequestListener listener) {
        request(url, null, new BodyHandler() {
            @Override
            public Object handle(byte[] body) throws Exception {
                // The body is decoded as UTF-8 whatever charset the server declares.
                return new String(body, "UTF-8");
            }
        }, listener);
    }

    @Override
    public void getJson(final String url, final OnRequestListener listener) {
        request(url, null, new BodyHandler() {
            @Override
            public Object handle(byte[] body) throws Exception {
                // A body that is not a JSON object throws JSONException, which request reports
                // through onError.
                return new JSONObject(new String(body, "UTF-8"));
            }
        }, listener);
    }

    @Override
    public void getObject(String url, Class clazz, OnRequestListener listener) {
        request(url, null, new DataHandler(clazz), listener);
    }

    @Override
    public void loadImageBitmap(String url, OnRequestListener listener, final int maxWidth, final int maxHeight) {
        request(url, null, new BodyHandler() {
            @Override
            public Object handle(byte[] body) throws Exception {
                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                // decodeByteArray returns null for bytes it cannot decode; throwing turns that
                // into an onError instead of a null response.
                if (bitmap == null) {
                    throw new IOException("not an image");
                }
                // Scaling happens only when both limits are positive and the image exceeds one of
                // them, with the aspect ratio kept: 1000x500 with limits 200x200 gives scale
                // min(0.2, 0.4) = 0.2, so 200x100; Math.max keeps each side at least 1 pixel.
                if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
                    float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                            Math.max(1, (int) (bitmap.getHeight() * scale)), true);
                }
                return bitmap;
            }
        }, listener);
    }

    @Override
    public void postObject(String url, Map<String, String> params, Class clazz, OnRequestListener listener) {
        // Builds a UTF-8 url-encoded form body such as "a=1&b=x%26y", with a null value sent as an
        // empty one.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            } catch (IOException e) {
                // UTF-8 is always there
            }
        }
        // The body is never null here, so a null or empty map still sends a POST with an empty
        // body.
        request(url, sb.toString(), new DataHandler(clazz), listener);
    }

    @Override
    public String object2JsonStr(Object object) {
        return mGson.toJson(object);
    }

    @Override
    public Object jsonStr2Object(Class clazz, String str) {
        return mGson.fromJson(str, clazz);
    }

    private interface BodyHandler {
        Object handle(byte[] body) throws Exception;
    }

    private class DataHandler implements BodyHandler {
        private final Class mClazz;

        DataHandler(Class clazz) {
            mClazz = clazz;
        }

        @Override
        public Object handle(byte[] body) throws Exception {
            JsonElement root = new JsonParser().parse(new String(body, "UTF-8"));
            if (!root.isJsonObject()) {
                throw new IOException("reply is not a JSON object");
            }
            JsonObject envelope = root.getAsJsonObject();
            JsonElement result = envelope.get("result");
            // Only a primitive result other than "success" (any case) fails; a missing or
            // non-primitive result is accepted, and the msg member, if any, goes into the error
            // text.
            if (result != null && result.isJsonPrimitive() && !"success".equalsIgnoreCase(result.getAsString())) {
                JsonElement msg = envelope.get("msg");
                throw new IOException("result " + result.getAsString() + (msg == null ? "" : ": " + msg));
            }
            JsonElement data = envelope.get("data");
            if (data == null || data.isJsonNull()) {
                throw new IOException("reply has no data");
            }
            // A data member sent as a string is parsed again, so {"data":"{\"a\":1}"} maps the
            // same as {"data":{"a":1}}.
            if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) {
                data = new JsonParser().parse(data.getAsString());
            }
            Object obj = mGson.fromJson(data, mClazz);
            // Gson gives null for some inputs, such as a literal JSON null; that is reported as an
            // error rather than delivered.
            if (obj == null) {
                throw new IOException("reply has no data");
            }
            return obj;
        }
    }

    private void request(final String url, final String postBody, final BodyHandler handler, final OnRequestListener listener) {
        // An empty url fails before any thread is used, but the error still arrives later, posted
        // to the main thread.
        if (url == null || url.length() == 0) {
            deliverError(listener, "empty url");
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    // A non-null body makes the request a POST; otherwise the connection keeps its
                    // default GET.
                    if (postBody != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream os = conn.getOutputStream();
                        os.write(postBody.getBytes("UTF-8"));
                        os.close();
                    }
                    int code = conn.getResponseCode();
                    // Only 2xx replies are read; after this return the finally block still
                    // disconnects.
                    if (code < 200 || code >= 300) {
                        deliverError(listener, "http " + code + " " + url);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    in.close();
                    // The handler runs on the pool thread, so JSON parsing and bitmap decoding
                    // stay off the main thread; anything it throws falls to the catch below.
                    final Object response = handler.handle(bos.toByteArray());
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onResponse(url, response);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Every failure, including handler exceptions, reaches the listener as
                    // exception class, message and url.
                    deliverError(listener, e.getClass().getSimpleName() + ": " + e.getMessage() + " " + url);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * The message is logged at once, while onError is posted, so it reaches a non-null listener
     * only after the current main-thread work.
     */
    private void deliverError(final OnRequestListener listener, final String msg) {
        LogUtils.d(TAG, "request error: " + msg);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(msg);
                }
            }
        });
    }
}
