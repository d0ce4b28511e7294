/*
 * Stand-in for com.badlogic.gdx.backends.android.BaseGdxViewIniter, the engine host of the app's
 * missing "gy libgdx" module (AndroidApplication.initializeForView for an activity that is no
 * AndroidApplication). No GL surface exists under Robolectric, so its View runs the listener on the
 * main looper: create and resize once it has a size, then render every 16 ms while attached (delta
 * time from the looper's clock); pause and dispose when detached. Gdx.files reads the app's assets
 * (gdx-backend-android's DefaultAndroidFiles and file handles), Gdx.audio is the headless MockAudio,
 * Gdx.gl a proxy that accepts every call and reports success (the libGDX natives are loaded, so
 * Pixmap decodes the PNGs), and the View's touches go to Gdx.input's input processor.
 */
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

public class BaseGdxViewIniter implements Application {
    private static final long FRAME_MS = 16;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Array<Runnable> mRunnables = new Array<>();
    private final Array<LifecycleListener> mLifecycleListeners = new Array<>();
    private ApplicationListener mListener;
    private GdxView mView;
    private Files mFiles;
    private final Audio mAudio = new MockAudio();
    private int mLogLevel = LOG_INFO;

    public BaseGdxViewIniter(Activity activity) {
        mActivity = activity;
        GdxNativesLoader.load();
    }

    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        mListener = listener;
        mView = new GdxView();
        final AssetManager assets = mActivity.getAssets();
        mFiles = new DefaultAndroidFiles(assets, mActivity, false) {
            @Override
            public FileHandle getFileHandle(String path, FileType type) {
                return type == FileType.Internal ? internal(path) : super.getFileHandle(path, type);
            }

            @Override
            public FileHandle internal(String path) {
                return new AssetHandle(assets, path);
            }
        };
        Gdx.app = this;
        Gdx.files = mFiles;
        Gdx.audio = mAudio;
        Gdx.graphics = mView.graphics;
        Gdx.input = mView.input;
        Gdx.gl = Gdx.gl20 = mView.graphics.getGL20();
        return mView;
    }

    /** Accepts every GL call: handles, status queries and int buffers read 1, glGetError 0. */
    private static GL20 newGl() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> {
                    if (args != null) {
                        for (Object arg : args) {
                            if (arg instanceof IntBuffer && ((IntBuffer) arg).capacity() > 0) ((IntBuffer) arg).put(0, 1);
                        }
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "GL20 stand-in";
                    }
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("glGetError")) return 0;
                    if (type == int.class) return 1;
                    if (type == boolean.class) return true;
                    return type == String.class ? "" : null;
                });
    }

    /**
     * An asset whose length is left to reading: AndroidFileHandle.length() opens a descriptor that
     * Robolectric can't close on Java 17 without --add-opens java.base/java.io.
     */
    private static class AssetHandle extends AndroidFileHandle {
        private final AssetManager mAssets;

        AssetHandle(AssetManager assets, String path) {
            super(assets, path, FileType.Internal);
            mAssets = assets;
        }

        @Override public long length() { return 0; }
        @Override public FileHandle parent() { return new AssetHandle(mAssets, file.getParent() == null ? "" : file.getParent()); }
        @Override public FileHandle sibling(String name) { return parent().child(name); }
        @Override public FileHandle child(String name) { return new AssetHandle(mAssets, path().isEmpty() ? name : path() + "/" + name); }
    }

    private class GdxView extends View {
        private final GL20 gl = newGl();
        private boolean created;
        private int width, height;
        private long lastFrame, frameId;
        private float delta;

        final MockGraphics graphics = new MockGraphics() {
            @Override public GL20 getGL20() { return gl; }
            @Override public int getWidth() { return getBackBufferWidth(); }
            @Override public int getHeight() { return getBackBufferHeight(); }
            @Override public int getBackBufferWidth() { return GdxView.this.getWidth(); }
            @Override public int getBackBufferHeight() { return GdxView.this.getHeight(); }
            @Override public float getDeltaTime() { return delta; }
            @Override public float getRawDeltaTime() { return delta; }
            @Override public long getFrameId() { return frameId; }
        };

        final MockInput input = new MockInput() {
            private InputProcessor processor;
            @Override public void setInputProcessor(InputProcessor p) { processor = p; }
            @Override public InputProcessor getInputProcessor() { return processor; }
        };

        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(this, FRAME_MS);
                if (getWidth() == 0 || getHeight() == 0) return;
                long now = SystemClock.uptimeMillis();
                if (!created) {
                    created = true;
                    mListener.create();
                } else {
                    delta = (now - lastFrame) / 1000f;
                }
                lastFrame = now;
                if (width != getWidth() || height != getHeight()) {
                    width = getWidth();
                    height = getHeight();
                    mListener.resize(width, height);
                }
                Runnable[] runnables;
                synchronized (mRunnables) {
                    runnables = mRunnables.toArray(Runnable.class);
                    mRunnables.clear();
                }
                for (Runnable r : runnables) r.run();
                frameId++;
                mListener.render();
            }
        };

        GdxView() {
            super(mActivity);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            mHandler.post(frame);
        }

        /**
         * libGDX's AndroidApplication pauses and resumes the listener with the activity's onPause
         * and onResume; here pause and dispose come together only on detach, and resume is never
         * called.
         */
        @Override
        protected void onDetachedFromWindow() {
            mHandler.removeCallbacks(frame);
            if (created) {
                for (LifecycleListener l : mLifecycleListeners) l.pause();
                mListener.pause();
                for (LifecycleListener l : mLifecycleListeners) l.dispose();
                mListener.dispose();
                created = false;
                width = height = 0;
            }
            super.onDetachedFromWindow();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            InputProcessor p = input.getInputProcessor();
            if (p == null) return true;
            int i = e.getActionIndex();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    p.touchDown((int) e.getX(i), (int) e.getY(i), e.getPointerId(i), Input.Buttons.LEFT);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    p.touchUp((int) e.getX(i), (int) e.getY(i), e.getPointerId(i), Input.Buttons.LEFT);
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int k = 0; k < e.getPointerCount(); k++) {
                        p.touchDragged((int) e.getX(k), (int) e.getY(k), e.getPointerId(k));
                    }
                    break;
            }
            return true;
        }
    }

    // Application
    @Override public ApplicationListener getApplicationListener() { return mListener; }
    @Override public Graphics getGraphics() { return mView.graphics; }
    @Override public Audio getAudio() { return mAudio; }
    @Override public Input getInput() { return mView.input; }
    @Override public Files getFiles() { return mFiles; }
    /**
     * Null here, where AndroidApplication returns its Android Net implementation, so callers of
     * getNet get no object.
     */
    @Override public Net getNet() { return null; }
    @Override public void log(String tag, String message) { if (mLogLevel >= LOG_INFO) Log.i(tag, message); }
    @Override public void log(String tag, String message, Throwable t) { if (mLogLevel >= LOG_INFO) Log.i(tag, message, t); }
    @Override public void error(String tag, String message) { if (mLogLevel >= LOG_ERROR) Log.e(tag, message); }
    @Override public void error(String tag, String message, Throwable t) { if (mLogLevel >= LOG_ERROR) Log.e(tag, message, t); }
    @Override public void debug(String tag, String message) { if (mLogLevel >= LOG_DEBUG) Log.d(tag, message); }
    @Override public void debug(String tag, String message, Throwable t) { if (mLogLevel >= LOG_DEBUG) Log.d(tag, message, t); }
    @Override public void setLogLevel(int logLevel) { mLogLevel = logLevel; }
    @Override public int getLogLevel() { return mLogLevel; }
    /**
     * The logger is dropped and getApplicationLogger gives null, while AndroidApplication keeps
     * the one set; the log methods above write to android.util.Log directly.
     */
    @Override public void setApplicationLogger(ApplicationLogger logger) { }
    @Override public ApplicationLogger getApplicationLogger() { return null; }
    @Override public ApplicationType getType() { return ApplicationType.Android; }
    @Override public int getVersion() { return Build.VERSION.SDK_INT; }
    @Override public long getJavaHeap() { return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(); }
    /**
     * Always 0, unlike AndroidApplication, which reports the allocated native heap size.
     */
    @Override public long getNativeHeap() { return 0; }
    /**
     * Null, where AndroidApplication returns preferences backed by the SharedPreferences of that
     * name, so settings code gets no object.
     */
    @Override public Preferences getPreferences(String name) { return null; }
    /**
     * Null, unlike AndroidApplication, which returns a clipboard backed by the system clipboard
     * service.
     */
    @Override public Clipboard getClipboard() { return null; }
    @Override public void postRunnable(Runnable runnable) { synchronized (mRunnables) { mRunnables.add(runnable); } }
    @Override public void exit() { mActivity.finish(); }
    @Override public void addLifecycleListener(LifecycleListener listener) { mLifecycleListeners.add(listener); }
    @Override public void removeLifecycleListener(LifecycleListener listener) { mLifecycleListeners.removeValue(listener, true); }
}
