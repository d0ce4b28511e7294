/*
 * Checks the base activity, fragment and data controller through small subclasses driven by
 * Robolectric's lifecycle. The first test checks that @ViewInject fills fields, including a
 * superclass's private one, before initViews, and that key events reach only shown fragments. The
 * second checks that showFragment keeps one instance per class and merges arguments. The last two
 * check that a shared PageController sends each answer to the request whose params match, on the
 * main thread, and drops answers for a finished activity.
 */
package com.gy.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.gy.appbase.activity.BaseFragmentActivity;
import com.gy.appbase.controller.BaseDataController;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.fragment.BaseFragment;
import com.gy.appbase.inject.ViewInject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The base screen classes as the app's screens use them: injection order, key routing, fragment
 * reuse, and the per-request answers of a shared data controller.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {

    /**
     * Records each key passed to loadPageData so that tests can count the requests that reached
     * it.
     */
    public static class PageController extends BaseDataController {
        final List<String> asked = new ArrayList<>();

        public PageController(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected void loadPageData(String key, Object params) {
            asked.add(key);
        }
    }

    /**
     * Holds a private injected field in a superclass, so injection has to walk up the class
     * hierarchy for title() to be non-null.
     */
    public abstract static class ParentActivity extends BaseFragmentActivity {
        @ViewInject(R.id.tv_title)
        private TextView mTitle;

        TextView title() {
            return mTitle;
        }

        BaseFragmentActivityController controller() {
            return mController;
        }
    }

    /**
     * Builds its views in code with the ids the injected fields name, so no layout resource is
     * needed.
     */
    public static class HostActivity extends ParentActivity {
        @ViewInject(R.id.flyt_content)
        private FrameLayout mContent;
        boolean initSawControllerAndViews;

        @Override
        protected void setContent(Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(this);
            TextView title = new TextView(this);
            title.setId(R.id.tv_title);
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.flyt_content);
            root.addView(title);
            root.addView(content);
            setContentView(root);
        }

        @Override
        protected void initViews(Bundle savedInstanceState) {
            // True only if the controller and both injected views, one declared in ParentActivity,
            // are set before initViews runs.
            initSawControllerAndViews = mController != null && mContent != null && title() != null;
        }

        @Override
        protected BaseFragmentActivityController instanceController() {
            // The tests cast controller() to PageController, which depends on this.
            return new PageController(this);
        }
    }

    public static class BackFrag extends BaseFragment {
        @ViewInject(R.id.tv_title)
        private TextView mLabel;
        boolean labelInjectedBeforeInit;
        /**
         * Tests switch this off to see a key pass through the fragment.
         */
        boolean consumesBack = true;
        int keys;

        BaseFragmentActivityController controller() {
            return mController;
        }

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            TextView label = new TextView(inflater.getContext());
            label.setId(R.id.tv_title);
            root.addView(label);
            return root;
        }

        @Override
        protected void initViews(View rootView, Bundle savedInstanceState) {
            // Shows that injection and the activity reference are in place before initViews runs.
            labelInjectedBeforeInit = mLabel != null && mActivity != null;
        }

        @Override
        protected BaseFragmentActivityController instanceController() {
            // Gives no controller, so any controller a fragment has must come from elsewhere, as
            // the tab case in the second test shows.
            return null;
        }

        @Override
        protected boolean onKeyDown(int keyCode, KeyEvent event) {
            keys++;
            // Counts every key it receives, but consumes only BACK and only while consumesBack is
            // set.
            return consumesBack && keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    /**
     * A separate class, so showFragment treats it as a different page from BackFrag.
     */
    public static class OtherFrag extends BackFrag {
    }

    /**
     * onMain is ANDed on each success or error, so a single off-main call leaves it false.
     */
    static class Recorder implements IDataLoadCallback {
        final List<String> got = new ArrayList<>();
        boolean onMain = true;

        @Override
        public void onLoadSuccess(String key, Object model, Object extra) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            got.add("ok " + key + " " + model);
        }

        @Override
        public void onLoadFail(String key, Object model) {
            got.add("fail " + key);
        }

        @Override
        public void onLoadError(String key, Object extra) {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
            got.add("error " + key);
        }
    }

    private static HostActivity start() {
        // setup runs create, start and resume, so onCreate's injection and initViews have already
        // happened.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static KeyEvent down(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void onCreateInjectsPrivateAndInheritedFieldsBeforeInitViewsAndKeysGoToShownFragments() {
        HostActivity activity = start();
        assertTrue(activity.initSawControllerAndViews);
        FragmentManager fm = activity.getSupportFragmentManager();

        BackFrag back = (BackFrag) activity.controller().showFragment(fm, true, null, R.id.flyt_content, BackFrag.class);
        assertTrue(back.isAdded());
        assertTrue(back.labelInjectedBeforeInit);
        // The shown fragment consumes BACK, so the activity reports it handled and doesn't finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, down(KeyEvent.KEYCODE_BACK)));
        assertEquals(1, back.keys);
        assertFalse(activity.isFinishing());

        OtherFrag other = (OtherFrag) activity.controller().showFragment(fm, true, null, R.id.flyt_content, OtherFrag.class);
        other.consumesBack = false;
        assertTrue(back.isHidden());
        // Only the shown OtherFrag hears KEYCODE_A; it doesn't consume it, so the activity returns
        // false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, down(KeyEvent.KEYCODE_A)));
        assertEquals("a hidden fragment hears no key", 1, back.keys);
        assertEquals(1, other.keys);
    }

    @Test
    public void showFragmentKeepsOneInstancePerClassAndMergesNewArguments() {
        HostActivity activity = start();
        BaseFragmentActivityController c = activity.controller();
        FragmentManager fm = activity.getSupportFragmentManager();
        Bundle first = new Bundle();
        first.putString("wd", "a");
        first.putInt("page", 1);
        // The first arguments carry wd "a" and page 1.
        Fragment f1 = c.showFragment(fm, true, null, R.id.flyt_content, BackFrag.class, first);
        c.showFragment(fm, true, null, R.id.flyt_content, OtherFrag.class);
        assertTrue(f1.isHidden());

        Bundle second = new Bundle();
        second.putString("wd", "b");
        Fragment f2 = c.showFragment(fm, true, null, R.id.flyt_content, BackFrag.class, second);
        // Showing the class again returns the same instance instead of a new one.
        assertSame(f1, f2);
        assertFalse(f2.isHidden());
        assertEquals("b", f2.getArguments().getString("wd"));
        // wd is overwritten with "b" while page keeps its 1, so new arguments merge into the old
        // ones.
        assertEquals(1, f2.getArguments().getInt("page"));

        Fragment replaced = c.replaceFragment(fm, R.id.flyt_content, BackFrag.class, second);
        // replaceFragment makes a new instance and removes the old one, unlike showFragment.
        assertFalse(replaced == f2);
        assertFalse(f2.isAdded());
        assertEquals("b", replaced.getArguments().getString("wd"));

        // a tab page made by the controller keeps it although its own instanceController gives none
        Fragment tab = c.createFragment(OtherFrag.class, second);
        // Set before the add, so the controller is in place when the fragment's lifecycle starts.
        c.setController(tab);
        fm.beginTransaction().add(R.id.flyt_content, tab).commitNow();
        assertSame(c, ((OtherFrag) tab).controller());
    }

    @Test
    public void eachAnswerGoesOnTheMainThreadToTheRequestThatAskedIt() throws Exception {
        HostActivity activity = start();
        final PageController c = (PageController) activity.controller();
        final Bundle tagA = new Bundle();
        final Bundle tagB = new Bundle();
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        // Two requests for the same key with different params Bundles, each with its own callback.
        c.loadData("PlistByTag", tagA, a, true);
        c.loadData("PlistByTag", tagB, b, false);
        // Each loadData reaches loadPageData, even when the key repeats.
        assertEquals(2, c.asked.size());

        Thread net = new Thread(new Runnable() {
            @Override
            public void run() {
                // Answered in reverse order from a background thread; the params Bundle picks the
                // request, so tagB's success goes to b and tagA's error to a.
                c.onLoadSuccess("PlistByTag", "B", tagB);
                c.onLoadError("PlistByTag", tagA);
            }
        });
        net.start();
        net.join();
        // Runs the callbacks that the controller posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error PlistByTag]", a.got.toString());
        assertEquals("[ok PlistByTag B]", b.got.toString());
        assertTrue(a.onMain && b.onMain);

        // one Bundle for two keys; an answer without params goes to the oldest request of its key
        Bundle album = new Bundle();
        Recorder r = new Recorder();
        c.loadData("PlaylistInfo", album, r, true);
        c.loadData("PlaylistTracks", album, r, true);
        // Routed by key and Bundle to the PlaylistTracks request, even though the same Bundle also
        // belongs to PlaylistInfo.
        c.onLoadSuccess("PlaylistTracks", "tracks", album);
        c.onLoadSuccess("PlaylistInfo", "info", null);
        // The PlaylistInfo request was already answered by the null-params success, so this answer
        // reaches no callback.
        c.onLoadSuccess("PlaylistInfo", "again", album);
        assertEquals("[ok PlaylistTracks tracks, ok PlaylistInfo info]", r.got.toString());
    }

    @Test
    public void answerForAFinishedActivityIsDropped() {
        HostActivity activity = start();
        PageController c = (PageController) activity.controller();
        final List<String> got = new ArrayList<>();
        // An activity acting as its own callback, finished before the answer arrives.
        CallbackActivity caller = Robolectric.buildActivity(CallbackActivity.class).setup().get();
        caller.got = got;
        c.loadData("Anchor", null, caller, true);
        caller.finish();
        c.onLoadSuccess("Anchor", "x", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        // CallbackActivity's instanceController returns null, so it has no controller.
        assertNull(caller.controller());
    }

    /**
     * Reuses HostActivity's views but makes no controller, and records each key it is called back
     * with.
     */
    public static class CallbackActivity extends HostActivity implements IDataLoadCallback {
        List<String> got;

        @Override
        protected BaseFragmentActivityController instanceController() {
            return null;
        }

        @Override
        public void onLoadSuccess(String key, Object model, Object extra) {
            got.add(key);
        }

        @Override
        public void onLoadFail(String key, Object model) {
        }

        @Override
        public void onLoadError(String key, Object extra) {
            got.add(key);
        }
    }
}
