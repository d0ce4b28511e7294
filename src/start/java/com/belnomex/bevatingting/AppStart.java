package com.belnomex.bevatingting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import com.belnomex.stubserver.StubServer;

/**
 * The start: runs the app in Robolectric as Android does (its Application, then the manifest's
 * LAUNCHER activity) against the content-server stand-in, prints the shown screen and writes a
 * PNG of it after the start and after each step.
 * Steps (-Dsteps, separated by ';'): click:ID_NAME, type:ID_NAME=TEXT, swipe:ID_NAME, back,
 * wait:SECONDS.
 * Run: mvn -B -q -Pstart test [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Deque<ActivityController<? extends Activity>> mActivities = new ArrayDeque<>();
    private int mShot;

    @Test
    public void start() throws Exception {
        StubServer.startWithProxy(0);
        // The host's media player plays every source, as a device with the codec would.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(app, info.activityInfo.name);
        open(launcher);
        settle(8);
        print("start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            act(step);
            settle(2);
            print(step);
        }
    }

    private void act(String step) throws Exception {
        Activity activity = current();
        if (step.equals("back")) {
            activity.onBackPressed();
        } else if (step.startsWith("wait:")) {
            settle(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("click:")) {
            tap(activity, find(activity, step.substring(6)));
        } else if (step.startsWith("swipe:")) {
            ViewPager pager = findPager(find(activity, step.substring(6)));
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (step.startsWith("type:")) {
            String[] parts = step.substring(5).split("=", 2);
            ((TextView) find(activity, parts[0])).setText(parts.length > 1 ? parts[1] : "");
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    private View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    /** A finger down and up at the middle of the view, as a user's tap. */
    private void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        mActivities.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the main looper and lets background work finish, following started and finished activities. */
    private void settle(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            }
            while (!mActivities.isEmpty() && current().isFinishing()) {
                mActivities.pop().pause().stop().destroy();
                if (!mActivities.isEmpty()) {
                    mActivities.peek().restart().resume();
                }
            }
            Thread.sleep(50);
        }
    }

    private Activity current() {
        return mActivities.peek().get();
    }

    private void print(String title) throws Exception {
        if (mActivities.isEmpty()) {
            System.out.println("== " + title + ": no activity shown (app closed)");
            return;
        }
        Activity activity = current();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + title + ": " + activity.getClass().getName());
        printTexts(root, "  ");
        int w = root.getWidth() > 0 ? root.getWidth() : 720;
        int h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screens", "target/screens"), String.format("%02d.png", mShot++));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + png.getAbsolutePath());
    }

    private void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String idName = "";
            if (view.getId() != View.NO_ID) {
                try {
                    idName = view.getResources().getResourceEntryName(view.getId()) + ": ";
                } catch (Exception e) {
                    idName = "";
                }
            }
            System.out.println(indent + idName + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
