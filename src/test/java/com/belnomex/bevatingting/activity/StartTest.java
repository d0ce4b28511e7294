package com.belnomex.bevatingting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start job: from the launcher, with the content-server stand-in, a returning user reaches
 * HomeActivity, whose content library shows the tabs the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesHomeWithContentLibraryTabsFromServer() throws Exception {
        StubServer.startWithProxy(0);
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();

        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            settle(1);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("splash never moved on", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        settle(20);
        home.findViewById(R.id.llyt_bottomBar_contentLib).performClick();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < 40 && !tabs.contains("主播"); i++) {
            settle(1);
            tabs.clear();
            View tabPages = home.findViewById(R.id.tp_tab_pages);
            if (tabPages != null) {
                collectTexts(tabPages, tabs);
            }
        }
        assertTrue(tabs.toString(), tabs.contains("推荐"));
        assertTrue(tabs.toString(), tabs.contains("主播"));
        assertTrue(tabs.toString(), tabs.contains("儿歌"));
    }

    /** Runs the main looper while the app's background requests come back. */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
