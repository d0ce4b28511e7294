/*
 * Fetches images by URL on a pool of three background threads, decodes them, can scale them to a
 * fixed size and crop them to a circle or rounded rectangle, and keeps the results in a memory
 * cache sized in kilobytes. display records the latest URL for each ImageView in mViewUrls and
 * shows a cached bitmap at once, or else a default image, before handing the work to load. load
 * posts each result back through mMainHandler, and a view is only updated if its recorded URL
 * still matches. loadImage takes the same path but hands the bitmap to a listener instead of a
 * view.
 */
package com.gy.utils.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.gy.utils.R;
import com.gy.utils.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images over HTTP off the main thread into a memory cache and shows them in ImageViews on
 * the main thread. A view shows the default image while loading; a view asked for another url in the
 * meantime keeps the later one.
 */
public class ImageLoaderUtils implements IImageLoader {
    private static final String TAG = "ImageLoaderUtils";
    private static final int SHAPE_PLAIN = 0;
    private static final int SHAPE_ROUND = 1;
    private static final int SHAPE_ROUND_RECT = 2;

    /**
     * Pool results are posted through this handler, so targets and ImageView updates run on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the latest URL asked of each view. Weak keys let a discarded view drop out, and every
     * read and write locks on the map itself.
     */
    private final Map<ImageView, String> mViewUrls = new WeakHashMap<>();
    private final LruCache<String, Bitmap> mMemCache;
    /**
     * At most three downloads run at once, and further requests wait in the unbounded queue.
     * Daemon threads do not hold the process open.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });

    {
        // Lets even the three core threads end after 30 idle seconds instead of staying alive
        // forever.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public ImageLoaderUtils(Context context) {
        // Budget in KB is one eighth of the heap limit, capped at 32 MB and floored at 1 MB. For
        // example, a 64 MB heap gives 65536 / 8 = 8192 KB.
        int maxKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, 32 * 1024);
        mMemCache = new LruCache<String, Bitmap>(Math.max(maxKb, 1024)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in KB to match the budget, and at least 1 so even a tiny bitmap uses up
                // room.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    @Override
    public void loadImage(Context context, final String url, final OnImageloadListener listener) {
        // An empty URL is reported at once on the caller's thread, with no pool work.
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onImageLoadError(url, "empty url");
            }
            return;
        }
        // Size 0x0 and the plain shape mean the bitmap is neither scaled nor cropped.
        load(url, 0, 0, SHAPE_PLAIN, new Target() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (listener != null) {
                    listener.onImageLoadSuccess(url, bitmap);
                }
            }

            @Override
            public void onFailed(Object error) {
                if (listener != null) {
                    listener.onImageLoadError(url, error);
                }
            }
        });
    }

    @Override
    public void displayImage(String url, ImageView imageView) {
        display(url, imageView, R.mipmap.bg_imageloader_default, 0, 0, SHAPE_PLAIN);
    }

    @Override
    public void displayImage(String url, ImageView imageView, int defaultResId) {
        display(url, imageView, defaultResId, 0, 0, SHAPE_PLAIN);
    }

    /**
     * Shows the image scaled down to width x height pixels (stretched by the view, e.g. a blurred
     * background).
     */
    @Override
    public void displayImage(String url, ImageView imageView, int width, int height) {
        // The width and height become part of the cache key, so this scaled copy is cached apart
        // from the full-size one.
        display(url, imageView, R.drawable.bg_default_gray, width, height, SHAPE_PLAIN);
    }

    @Override
    public void displayImage(int resId, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Forgetting the view's URL makes any load still in flight for it be ignored, so that load
        // can't replace this resource.
        synchronized (mViewUrls) {
            mViewUrls.remove(imageView);
        }
        imageView.setImageResource(resId);
    }

    @Override
    public void displayImageWithNoneDefaultImg(String url, ImageView imageView) {
        // A default of 0 leaves whatever the view already shows while loading.
        display(url, imageView, 0, 0, 0, SHAPE_PLAIN);
    }

    @Override
    public void displayRoundImage(String url, ImageView imageView) {
        display(url, imageView, R.mipmap.bg_imageloader_default_round, 0, 0, SHAPE_ROUND);
    }

    @Override
    public void displayRoundRectImage(String url, ImageView imageView) {
        display(url, imageView, R.mipmap.bg_imageloader_default, 0, 0, SHAPE_ROUND_RECT);
    }

    @Override
    public void clearMemCache() {
        mMemCache.evictAll();
    }

    private interface Target {
        void onLoaded(Bitmap bitmap);

        void onFailed(Object error);
    }

    private void display(final String url, final ImageView imageView, final int defaultResId, int width, int height, int shape) {
        if (imageView == null) {
            return;
        }
        synchronized (mViewUrls) {
            // Recorded before anything else, even for an empty URL, so an earlier pending load for
            // this view is ignored when it arrives.
            mViewUrls.put(imageView, url);
        }
        Bitmap cached = TextUtils.isEmpty(url) ? null : mMemCache.get(cacheKey(url, width, height, shape));
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (defaultResId != 0) {
            imageView.setImageResource(defaultResId);
        }
        // With no URL the view keeps the default (or its old image) and nothing is fetched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        load(url, width, height, shape, new Target() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // A view reused for another URL meanwhile fails this check and keeps the later
                // request's image.
                if (isStillWanted(imageView, url)) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailed(Object error) {
                LogUtils.d(TAG, "display failed " + url + " : " + error);
            }
        });
    }

    private boolean isStillWanted(ImageView imageView, String url) {
        synchronized (mViewUrls) {
            // url is never empty here, because display returns before load for an empty URL.
            return url.equals(mViewUrls.get(imageView));
        }
    }

    private static String cacheKey(String url, int width, int height, int shape) {
        // For example, shape 1 with no size gives "1|0x0|" followed by the URL, so each size and
        // shape of a URL is cached on its own.
        return shape + "|" + width + "x" + height + "|" + url;
    }

    private void load(final String url, final int width, final int height, final int shape, final Target target) {
        final String key = cacheKey(url, width, height, shape);
        // On a hit the target is called straight away on the caller's thread rather than posted.
        Bitmap cached = mMemCache.get(key);
        if (cached != null) {
            target.onLoaded(cached);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Object error = null;
                try {
                    // Scaling happens before shaping, so the crop works on the scaled size. A null
                    // from decoding passes through both steps and is reported as "not an image".
                    bitmap = shape(scale(download(url), width, height), shape);
                    if (bitmap == null) {
                        error = "not an image";
                    } else {
                        // Only successes are cached, so a failed URL is fetched again next time.
                        mMemCache.put(key, bitmap);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Object err = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            target.onLoaded(result);
                        } else {
                            target.onFailed(err);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Any status outside 200–299 is turned into an error carrying the code.
            if (code < 200 || code >= 300) {
                throw new java.io.IOException("http " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The whole body is read into memory before decoding.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            byte[] data = bos.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            // The connection is released on both the success and the error path.
            conn.disconnect();
        }
    }

    private static Bitmap scale(Bitmap src, int width, int height) {
        // A width or height of 0 or less keeps the original size.
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    private static Bitmap shape(Bitmap src, int shape) {
        if (src == null || shape == SHAPE_PLAIN) {
            return src;
        }
        // For a 200x100 source, size is 100 and the output is 100x100.
        int size = Math.min(src.getWidth(), src.getHeight());
        int w = shape == SHAPE_ROUND ? size : src.getWidth();
        int h = shape == SHAPE_ROUND ? size : src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        if (shape == SHAPE_ROUND) {
            // For 200x100 this shifts left by 50, so the circle centred at (100, 50) with radius
            // 50 lands in the middle of the square.
            canvas.translate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
            canvas.drawCircle(src.getWidth() / 2f, src.getHeight() / 2f, size / 2f, paint);
        } else {
            // The corner radius is a tenth of the shorter side, so a 300x200 bitmap gets 20 px
            // corners.
            float r = Math.min(w, h) / 10f;
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        }
        return out;
    }
}
