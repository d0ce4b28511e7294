/*
 * Follows a launcher start to the content library. The test resolves the launcher intent to show
 * that SplashActivity is the entry point, then runs it as a returning user and captures the
 * HomeActivity intent it starts. It builds Home from that intent, opens the content library tab,
 * and polls the tab strip's texts until the server's tab titles appear.
 */
package com.belnomex.bevatingting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.application.BTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start job: from the launcher, with the content-server stand-in, a returning user reaches
 * HomeActivity, whose content library shows the tabs the server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesHomeWithContentLibraryTabsFromServer() throws Exception {
        TestApp.useServer();
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolution goes through the manifest, so this checks which activity the launcher would
        // really open.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();

        Intent next = TestApp.nextStartedActivity(200);
        assertNotNull("splash never moved on", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // Home is built from the captured intent, so it gets whatever extras the splash put on it.
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TestApp.settle(20);
        home.findViewById(R.id.llyt_bottomBar_contentLib).performClick();
        List<String> tabs = new ArrayList<>();
        // Polls up to 40 settles; the tab view can be absent until the content library is shown,
        // and then it counts as no tabs.
        for (int i = 0; i < 40 && !tabs.contains("主播"); i++) {
            TestApp.settle(1);
            View tabPages = home.findViewById(R.id.tp_tab_pages);
            tabs = tabPages == null ? new ArrayList<String>() : TestApp.texts(tabPages);
        }
        assertTrue(tabs.toString(), tabs.contains("推荐"));
        assertTrue(tabs.toString(), tabs.contains("主播"));
        assertTrue(tabs.toString(), tabs.contains("儿歌"));
    }
}
