package com.belnomex.bevatingting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.stubserver.StubServer;

/**
 * The start: runs the app in Robolectric as Android does (its Application, then the manifest's
 * LAUNCHER activity) against the content-server stand-in, prints the shown screen and writes a
 * PNG of it after the start and after each step. It plays the host's part: the installed app
 * carries a signing certificate, started services run, the activity underneath is stopped and
 * restarted, results reach their caller, singleTask and singleTop activities get onNewIntent, the
 * shown activity has window focus, and steps reach popups and dialogs shown on top.
 * Steps (-Dsteps, separated by ';'): click:ID_NAME, type:ID_NAME=TEXT, swipe:ID_NAME,
 * hold:ID_NAME=SECONDS, back, wait:SECONDS.
 * Run: mvn -B -q -Pstart test [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStart.InstalledApp.class)
public class AppStart {
    /** The manifest's application as installed: its package carries a signing certificate. */
    public static class InstalledApp extends BTApplication {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            shadowOf(base.getPackageManager()).getInternalMutablePackageInfo(base.getPackageName()).signatures =
                    new Signature[]{new Signature("308201a2a003020102")};
        }
    }

    /** The activity stack, top first. */
    private final LinkedList<ActivityController<? extends Activity>> mActivities = new LinkedList<>();
    /** The intent that started an activity for a result, by the activity. */
    private final Map<Activity, Intent> mForResult = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;
    private Toast mPrintedToast;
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
        open(launcher, false);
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
            back(activity);
        } else if (step.startsWith("wait:")) {
            settle(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("click:")) {
            View view = find(activity, step.substring(6));
            press(view, MotionEvent.ACTION_DOWN);
            press(view, MotionEvent.ACTION_UP);
        } else if (step.startsWith("hold:")) {
            String[] parts = step.substring(5).split("=", 2);
            View view = find(activity, parts[0]);
            press(view, MotionEvent.ACTION_DOWN);
            settle(Integer.parseInt(parts[1]));
            press(view, MotionEvent.ACTION_UP);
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

    /** The view with that id in the popups and dialogs on top, else in the activity. */
    private View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0 && id != 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
    }

    /** The back key goes to the topmost window that takes keys: a popup or dialog, else the activity. */
    private void back(Activity activity) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i > 0; i--) {
            View root = windows.get(i);
            if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            }
        }
        activity.onBackPressed();
    }

    /** The shown windows of the activity, its own first, then its popups and dialogs as they were opened. */
    private List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            Context context = root.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (!isActivityWindow(root) && root.isShown() && (context == activity || !(context instanceof Activity))) {
                windows.add(root);
            }
        }
        return windows;
    }

    private boolean isActivityWindow(View root) {
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get().getWindow().getDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    /**
     * A finger going down or up at the middle of the view, sent to its window as a user's touch,
     * once the view is scrolled into sight.
     */
    private void press(View view, int action) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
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

    /**
     * Opens the activity as its launch mode says: a singleTask one already in the stack comes to
     * the top (those above it end) and a singleTop one on top gets the intent; else a new one
     * covers the current one.
     */
    private void open(Intent intent, boolean forResult) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0);
        for (ActivityController<? extends Activity> controller : mActivities) {
            boolean reuse = controller.get().getClass().getName().equals(info.name) && !controller.get().isFinishing()
                    && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && controller == mActivities.peek());
            if (reuse) {
                boolean covered = controller != mActivities.peek();
                while (mActivities.peek() != controller) {
                    ActivityController<? extends Activity> top = mActivities.pop();
                    top.get().finish();
                    top.close();
                }
                if (covered) {
                    controller.restart();
                }
                controller.newIntent(intent);
                if (covered) {
                    controller.resume().windowFocusChanged(true);
                }
                return;
            }
        }
        ActivityController<? extends Activity> below = mActivities.peek();
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        mActivities.push(controller);
        if (forResult) {
            mForResult.put(controller.get(), intent);
        }
        controller.windowFocusChanged(true);
        if (below != null) {
            below.stop();
        }
    }

    /** Ends the finishing top activity; the stopped one underneath gets its result, then comes back. */
    private void finishTop() {
        ActivityController<? extends Activity> top = mActivities.pop();
        top.pause();
        ActivityController<? extends Activity> below = mActivities.peek();
        if (below != null) {
            Intent request = mForResult.remove(top.get());
            if (request != null) {
                shadowOf(below.get()).receiveResult(request, shadowOf(top.get()).getResultCode(),
                        shadowOf(top.get()).getResultIntent());
            }
            below.restart().resume().windowFocusChanged(true);
        }
        top.stop().destroy();
    }

    /** Creates a started service once, then hands it each start. */
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            mServices.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    /**
     * Runs the main looper and lets background work finish, following started services, started
     * and finished activities.
     */
    private void settle(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                startService(service);
            }
            // Every start is in both of the host's lists, the one for results with its request code.
            ShadowActivity.IntentForResult next = mActivities.isEmpty() ? null
                    : shadowOf(current()).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next.intent.getComponent() != null) {
                    open(next.intent, next.requestCode >= 0);
                }
            }
            if (!mActivities.isEmpty() && current().isFinishing()) {
                finishTop();
            }
            for (Iterator<ActivityController<? extends Activity>> it = mActivities.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> controller = it.next();
                if (controller != mActivities.peek() && controller.get().isFinishing()) {
                    it.remove();
                    controller.close();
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
        List<View> windows = windows(activity);
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) {
                System.out.println("  -- popup or dialog:");
            }
            printTexts(windows.get(i), "  ");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mPrintedToast) {
            mPrintedToast = toast;
            System.out.println("  -- toast:");
            if (toast.getView() != null) {
                printTexts(toast.getView(), "  ");
            } else {
                System.out.println("  " + ShadowToast.getTextOfLatestToast());
            }
        }
        int w = root.getWidth() > 0 ? root.getWidth() : 720;
        int h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            // Placed on the screen by its gravity and offsets, as the window manager does.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            Rect frame = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, w, h),
                    params.x, params.y, frame);
            canvas.save();
            canvas.translate(window == root ? 0 : frame.left, window == root ? 0 : frame.top);
            window.draw(canvas);
            canvas.restore();
        }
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
