/*
 * Robolectric tests that drive SplashActivity through each launch path and check which
 * HomeActivity intent, if any, it starts next. The "not_first_install" preference chooses the
 * path: unset gives the guide pages, and true gives the config fetch, splash ad and skip
 * countdown. Tests launch through the helpers below, then poll with TestApp.settle until the skip
 * label shows or an activity start is recorded. Two tests point the http.proxyPort system property
 * at a closed or a local socket to make the config fail or come back reduced, and restore the
 * property in finally.
 */
package com.belnomex.bevatingting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.controller.HomeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Launch jobs of SplashActivity: first-run guide, remote config with splash ad and skip countdown,
 * the config's failure paths, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashJobsTest {

    @Before
    public void setUp() throws Exception {
        // Must run before any launch, because the launches request their config right away and the
        // assertions expect that server's answer.
        TestApp.useServer();
        // Clears the in-memory config so that later config assertions see what this test fetched,
        // not a value left by an earlier test.
        BTApplication.setTtUrlConfig(null);
    }

    /** Home's requests of the finished home screen are not left for a later test. */
    @After
    public void dropHomeController() {
        // The static field is reached by its name string, so renaming it in HomeController breaks
        // this reset only when the test runs.
        ReflectionHelpers.setStaticField(HomeController.class, "mInstance", null);
    }

    private static SplashActivity launch(Intent intent) {
        // setup() runs the create, start, postCreate, resume and visible steps, so the activity
        // has already begun its launch work when it is returned.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static Intent plain() {
        return new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /** Waits until the skip label shows, as it does once the config has come. */
    private static TextView awaitSkip(SplashActivity splash) throws Exception {
        TextView skip = splash.findViewById(R.id.tv_splash_skip);
        // Allows at most 200 single settles and leaves early once the label is visible; if it
        // never shows, the assertion after the loop fails.
        for (int i = 0; i < 200 && skip.getVisibility() != View.VISIBLE; i++) {
            TestApp.settle(1);
        }
        assertEquals(View.VISIBLE, skip.getVisibility());
        return skip;
    }

    private static void assertHome(Intent next, String extra) {
        assertNotNull("home never opened", next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(extra, next.getStringExtra("extra"));
    }

    @Test
    public void firstRunGuideOpensHomeOnlyFromItsLastPage() throws Exception {
        // No "not_first_install" is saved here, so this launch takes the first-run guide path.
        SplashActivity splash = launch(plain());
        // The flag is already stored at launch, before the guide has been left.
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("not_first_install"));
        assertEquals(View.GONE, splash.findViewById(R.id.rlyt_splash).getVisibility());
        ViewGroup guide = splash.findViewById(R.id.v_Splash_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        ViewPager pager = (ViewPager) guide.getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());

        // Gives the config request time to finish, so the checks that follow show that its arrival
        // neither leaves the guide nor shows the skip label.
        TestApp.settle(30);
        pageWithTag(pager, 0).performClick();
        assertNull("the config or first page must not leave the guide", TestApp.nextStartedActivity(10));
        assertEquals(View.GONE, splash.findViewById(R.id.tv_splash_skip).getVisibility());

        // Jumps to the second page without animation, and the settle lets that page be laid out
        // before it is clicked.
        pager.setCurrentItem(1, false);
        TestApp.settle(2);
        pageWithTag(pager, 1).performClick();
        assertHome(TestApp.nextStartedActivity(5), null);
        assertTrue(splash.isFinishing());
    }

    /**
     * Pages are found by their tag, because ViewPager child order does not have to follow page
     * positions. An AssertionError is thrown if no child carries the tag.
     */
    private static ImageView pageWithTag(ViewPager pager, int tag) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(tag).equals(pager.getChildAt(i).getTag())) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no guide page " + tag);
    }

    @Test
    public void returningUserGetsConfigAdAndCountdownThenHome() throws Exception {
        // Marks a returning user, so the launch goes straight to the config and splash ad.
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        SplashActivity splash = launch(plain());
        TextView skip = awaitSkip(splash);
        String first = skip.getText().toString();
        // The label is "点击跳过 " (four characters plus a space) followed by one digit from 2 to 5,
        // so the digit sits at index 5.
        assertTrue(first, first.matches("点击跳过 [2-5]"));

        TtUrlConfig config = BTApplication.getTtUrlConfig();
        assertEquals("http://live.example/fm/live.mp3", config.live);
        assertEquals("bt-stub-5f3a9c", config.hash);
        // The fetched config is also stored in preferences under the empty key.
        assertEquals(config.live, BTApplication.getPreferenceUtils().get("", TtUrlConfig.class).live);

        // Waits up to 60 settles for the countdown to change the label.
        for (int i = 0; i < 60 && first.equals(skip.getText().toString()); i++) {
            TestApp.settle(1);
        }
        // The char arithmetic gives one less than the first digit, as an int. For example, "点击跳过
        // 4" gives '4' - '1' = 3, so the expected label is "点击跳过 3".
        assertEquals("点击跳过 " + (first.charAt(5) - '1'), skip.getText().toString());
        assertNotNull("splash ad not shown", ((ImageView) splash.findViewById(R.id.iv_splash)).getDrawable());
        // Besides the ad, the config fetch leaves recommend data cached in preferences.
        assertNotNull(BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class));
        assertFalse(TextUtils.isEmpty(BTApplication.getPreferenceUtils().getStr("fute_rec_data")));

        // With no tap, the countdown alone must open Home, with no extra, within 250 settles.
        assertHome(TestApp.nextStartedActivity(250), null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipKeepsTheLaunchExtraAndAdTapOpensHomeWithItsUrl() throws Exception {
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        // Marks the process as new, so HomeActivity hands its launch over to the splash instead of
        // showing itself.
        BTApplication.appState = BTApplication.AppState.NewerCreated;
        // a link opened in a new process reaches Home first, which hands it to the splash
        Intent home = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("extra", "bevatt://album?id=102");
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        Intent toSplash = TestApp.nextStartedActivity(5);
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        SplashActivity splash = launch(toSplash);
        // Starting the splash puts the app state back to Normal.
        assertEquals(BTApplication.AppState.Normal, BTApplication.appState);
        // Skipping must still pass on the link that Home received.
        awaitSkip(splash).performClick();
        assertHome(TestApp.nextStartedActivity(5), "bevatt://album?id=102");
        assertTrue(splash.isFinishing());

        // This second launch carries no extra, so the URL Home gets can only come from the tapped
        // splash ad.
        SplashActivity second = launch(plain());
        awaitSkip(second);
        second.findViewById(R.id.iv_splash).performClick();
        assertHome(TestApp.nextStartedActivity(5), "bevatt://album?id=101");
        assertTrue(second.isFinishing());
        // Waits long enough for the countdown to have run out, and checks that it did not start
        // Home a second time.
        assertNull("the countdown went on after the tap", TestApp.nextStartedActivity(240));
    }

    @Test
    public void configErrorOpensHomeAtOnce() throws Exception {
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        // Binding to port 0 picks a free port; closing it right away leaves a port with no
        // listener, so proxied requests are refused and the config fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Kept so that the finally block can restore it for later tests.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        try {
            SplashActivity splash = launch(plain());
            // Home must open within 40 settles, without the skip label ever showing.
            assertHome(TestApp.nextStartedActivity(40), null);
            assertTrue(splash.isFinishing());
            assertEquals(View.GONE, splash.findViewById(R.id.tv_splash_skip).getVisibility());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void configWithoutSystemUrlStillCountsDownToHome() throws Exception {
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        // a config server whose answer has no systemUrl
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    // Reads and drops the request headers up to the blank line. A null at end of
                    // stream also ends the loop, since isEmpty treats null as empty.
                    while (!TextUtils.isEmpty(in.readLine())) {
                        continue;
                    }
                    // A config answer with a hash and an empty splash list but no systemUrl. The
                    // body is ASCII only, so its length() equals its byte count for
                    // Content-Length.
                    String body = "{\"data\":{\"hash\":\"h1\",\"splash\":[]}}";
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
                } catch (Exception ignored) {
                    // the test fails on its own assertions
                }
            }
        }).start();
        String port = System.getProperty("http.proxyPort");
        // Sends the app's HTTP requests to this one-shot server as its proxy.
        System.setProperty("http.proxyPort", "" + server.getLocalPort());
        try {
            SplashActivity splash = launch(plain());
            awaitSkip(splash);
            assertHome(TestApp.nextStartedActivity(250), null);
        } finally {
            System.setProperty("http.proxyPort", port);
            // Closing the server also ends its accept if no request ever came.
            server.close();
        }
    }

    @Test
    public void backClosesTheSplashAndNoHomeFollows() throws Exception {
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        // The controller is kept so the test can drive the rest of the lifecycle after back is
        // pressed.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, plain()).setup();
        awaitSkip(controller.get());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // After destroy, 250 settles pass with no Home start, so the countdown must not go on once
        // the user has left.
        assertNull("home opened after the user left", TestApp.nextStartedActivity(250));
    }
}
