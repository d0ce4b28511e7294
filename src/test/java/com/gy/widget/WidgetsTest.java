/*
 * Drives the app's custom widgets inside Robolectric activities. Each check idles the main looper
 * first so layout, posted runnables and fragment transactions have run. The tests cover when the
 * load-more list asks for a page, how the timer seek bar snaps, and the banner's pages, clicks and
 * automatic paging. They also cover the tab strip and its fragments, and the dimming of the bottom
 * popup. Touches are built as MotionEvents at a fixed y of 10, so only x matters.
 */
package com.gy.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gy.widget.listview.PushLoadMoreListView;
import com.gy.widget.popup.BaseBottomPopupWindow;
import com.gy.widget.seekbar.TimerSeekBar;
import com.gy.widget.viewpager.banner.BannerCallback;
import com.gy.widget.viewpager.banner.BannerView;
import com.gy.widget.viewpager.tabpage.Tab;
import com.gy.widget.viewpager.tabpage.TabPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the screens rely on in the app's own widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * rows(3) gives "row 0", "row 1" and "row 2".
     */
    private static List<String> rows(int n) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            rows.add("row " + i);
        }
        return rows;
    }

    /**
     * Counts onLoadMore calls; can sets what canLoadMore answers, so the test switches loading on
     * and off between layout passes.
     */
    static class Loader implements PushLoadMoreListView.OnLoadMoreListener {
        boolean can;
        int asked;

        @Override
        public void onLoadMore() {
            asked++;
        }

        @Override
        public boolean canLoadMore() {
            return can;
        }
    }

    @Test
    public void pushLoadMoreListAsksAtItsEndOnlyWhenCanLoadMoreSaysSo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushLoadMoreListView lv = new PushLoadMoreListView(activity);
        activity.setContentView(lv);
        List<String> data = rows(3);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, data);
        lv.setAdapter(adapter);
        Loader loader = new Loader();
        lv.setOnLoadMoreListener(loader);
        idle();
        // Three short rows fit on screen, so the end is visible from the start.
        assertEquals("the end is shown, but canLoadMore is false", 0, loader.asked);

        loader.can = true;
        // A new layout pass makes the list check its end again, now with loading allowed.
        lv.requestLayout();
        idle();
        assertEquals(1, loader.asked);
        lv.requestLayout();
        idle();
        assertEquals("no second request while one is pending", 1, loader.asked);

        // The next page arriving (data change) ends the pending request; the list is still short.
        data.addAll(rows(2));
        adapter.notifyDataSetChanged();
        idle();
        // The data change ends the pending request, and since five rows still fit, the end is
        // visible again and one more request follows.
        assertEquals(2, loader.asked);
        // Hiding the footer and refusing in canLoadMore keep the next layout from asking.
        lv.hideLoadMoreFooter();
        loader.can = false;
        lv.requestLayout();
        idle();
        assertEquals(2, loader.asked);

        // A long list scrolled to its top is not at its end.
        PushLoadMoreListView longLv = new PushLoadMoreListView(activity);
        activity.setContentView(longLv);
        longLv.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows(200)));
        Loader longLoader = new Loader();
        longLoader.can = true;
        longLv.setOnLoadMoreListener(longLoader);
        idle();
        assertEquals(0, longLoader.asked);
        // Jumping to the last of 200 rows brings the end into view and triggers one request.
        longLv.setSelection(199);
        idle();
        assertEquals(1, longLoader.asked);
    }

    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, 10, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * A down and an up at the same x, with no move between.
     */
    private static void tap(View v, float x) {
        touch(v, MotionEvent.ACTION_DOWN, x);
        touch(v, MotionEvent.ACTION_UP, x);
    }

    @Test
    public void timerSeekBarSnapsToTheNearestPointAndMoveToStaysSilent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimerSeekBar bar = new TimerSeekBar(activity);
        // Measured and laid out by hand to a fixed 400 by 100, so the x positions below fall on
        // known points.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 100);
        final List<Integer> changes = new ArrayList<>();
        bar.setOnChangedListener(new TimerSeekBar.OnChangedListener() {
            @Override
            public void OnChanged(TimerSeekBar b, int index) {
                changes.add(index);
            }
        });

        // Puts the bar on point 2 without calling the listener.
        bar.moveTo(2);
        assertTrue("moveTo calls no listener", changes.isEmpty());

        // Four points spread evenly around the centre (x 200): the middle lies between 1 and 2.
        tap(bar, 190);
        tap(bar, 215);
        tap(bar, 0);
        tap(bar, 400);
        assertEquals(Arrays.asList(1, 2, 0, 3), changes);

        // Dragging alone changes nothing; letting go on the same point calls no listener.
        touch(bar, MotionEvent.ACTION_DOWN, 400);
        touch(bar, MotionEvent.ACTION_MOVE, 10);
        touch(bar, MotionEvent.ACTION_MOVE, 390);
        assertEquals(4, changes.size());
        // Letting go at 390 snaps back to point 3, the current one, so nothing is reported.
        touch(bar, MotionEvent.ACTION_UP, 390);
        assertEquals(4, changes.size());

        // moveTo clamps to the last point, silently: a tap there is no change.
        bar.moveTo(9);
        // moveTo(9) left the bar on point 3, so tapping at 400 changes nothing; moveTo(0) is
        // silent as well, leaving four changes.
        tap(bar, 400);
        bar.moveTo(0);
        assertEquals(4, changes.size());
    }

    /**
     * Keeps the ImageView given for each position and each clicked position; the indicator margin
     * is a fixed 12.
     */
    static class Banner implements BannerCallback {
        final Map<Integer, ImageView> shown = new HashMap<>();
        final List<Integer> clicked = new ArrayList<>();

        @Override
        public void onItemClick(ImageView ivItem, int position) {
            clicked.add(position);
        }

        @Override
        public void displayImage(ImageView ivItem, int position) {
            shown.put(position, ivItem);
        }

        @Override
        public int getIndicatorBottomMargin() {
            return 12;
        }
    }

    @Test
    public void bannerViewShowsCountPagesAndReportsTheClickedPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerView banner = new BannerView(activity);
        activity.setContentView(banner, new ViewGroup.LayoutParams(300, 150));
        // ContentLibRecFrag sets the count before the callback.
        banner.setAutoStart(true, 4000);
        banner.setCount(3);
        Banner callback = new Banner();
        banner.setBannerCallback(callback);
        idle();
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // After layout, at least pages 0 and 1 have had their images bound.
        assertTrue(callback.shown.containsKey(0) && callback.shown.containsKey(1));

        // Jumps without smooth scrolling, so page 2 is current after a single idle.
        pager.setCurrentItem(2, false);
        idle();
        // Clicking the image views bound for positions 2 and then 1 reports those positions in
        // that order.
        callback.shown.get(2).performClick();
        callback.shown.get(1).performClick();
        assertEquals(Arrays.asList(2, 1), callback.clicked);

        // Automatic paging goes on from the last page to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(0, pager.getCurrentItem());
        // Another 4000 ms moves on to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1, pager.getCurrentItem());

        // A count of 0 leaves the adapter with no pages.
        banner.setCount(0);
        idle();
        assertEquals(0, pager.getAdapter().getCount());
    }

    /**
     * Shows its id argument as text; public and static, as fragments created by class name must
     * be.
     */
    public static class PageFrag extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView tv = new TextView(inflater.getContext());
            tv.setText(getArguments().getString("id"));
            return tv;
        }
    }

    /**
     * tab("A") has title "A" and argument id "a", so the fragments' ids can be told apart from the
     * tab titles.
     */
    private static Tab tab(String name) {
        Bundle args = new Bundle();
        args.putString("id", name.toLowerCase());
        return new Tab(name, PageFrag.class, args);
    }

    @Test
    public void tabPagesBuildsItsPagesFromTheTabs() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TabPages pages = new TabPages(activity);
        activity.setContentView(pages);
        final List<String> created = new ArrayList<>();
        final List<String> clicks = new ArrayList<>();
        pages.setTabPagesCallback(new TabPages.TabPagesCallback() {
            @Override
            public Fragment createFragment(Tab tab) {
                created.add(tab.name);
                // Builds the page from the tab's class and arguments; created records the order in
                // which pages are asked for.
                return Fragment.instantiate(activity, tab.fragClazz.getName(), tab.arguments);
            }
        });
        pages.setOnTabClickListener(new TabPages.OnTabClickListener() {
            @Override
            public void onTabClick(int pos, String name) {
                clicks.add(pos + name);
            }
        });
        pages.bindTabs(Arrays.asList(tab("A"), tab("B"), tab("C")), activity.getSupportFragmentManager());
        idle();
        ViewGroup strip = (ViewGroup) pages.findViewById(R.id.llyt_tabContainer);
        ViewPager pager = (ViewPager) pages.findViewById(R.id.vp_content);
        assertEquals(3, strip.getChildCount());
        assertEquals("B", ((TextView) strip.getChildAt(1)).getText().toString());
        // Only the first page and its neighbour exist at first, matching ViewPager's default of
        // one page kept on each side.
        assertEquals(Arrays.asList("A", "B"), created);

        pages.setCurrentItem(2);
        idle();
        // Selecting the last page builds C; page A may or may not stay, so only b and c are
        // required below.
        assertEquals(Arrays.asList("A", "B", "C"), created);
        List<String> shownIds = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            shownIds.add(((PageFrag) f).getArguments().getString("id"));
        }
        assertTrue(shownIds.containsAll(Arrays.asList("b", "c")));

        strip.getChildAt(0).performClick();
        idle();
        // Clicking tab 0 reports position and name together, selects page 0 and gives that tab's
        // text the selected colour.
        assertEquals(Arrays.asList("0A"), clicks);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(activity.getResources().getColor(R.color.widget_tab_selected),
                ((TextView) strip.getChildAt(0)).getCurrentTextColor());
    }

    /** Like TtTrackListPopupWindow: the dimming flag is set from initContentView, inside super(). */
    static class SheetPopup extends BaseBottomPopupWindow {
        SheetPopup(Context context) {
            super(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected View initContentView() {
            // This runs inside the super constructor, before the subclass body; the test checks
            // that the flag set here still takes effect.
            enableBackgroundDarkWhileShown(true);
            return new TextView(mContext.get());
        }
    }

    @Test
    public void bottomPopupDimsItsActivityWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SheetPopup popup = new SheetPopup(activity);
        // enableKeyBackDismiss returns the popup so show can be chained, and the popup is expected
        // to be focusable afterwards.
        popup.enableKeyBackDismiss().show();
        idle();
        assertTrue(popup.isShowing() && popup.isFocusable());
        assertEquals(R.style.widget_popup_bottom_in_out, popup.getAnimationStyle());
        // While the popup is shown the activity window's alpha is 0.7; after dismiss it must be
        // back at 1.0.
        assertEquals(0.7f, activity.getWindow().getAttributes().alpha, 0.001f);
        popup.dismiss();
        idle();
        assertFalse(popup.isShowing());
        assertEquals(1.0f, activity.getWindow().getAttributes().alpha, 0.001f);
    }
}
