/*
 * Tests the MediaPlayerUtils singleton against Robolectric's ShadowMediaPlayer, using Events to
 * record each report with its playing flag and position. A 3000 ms source is played, paused,
 * resumed and run to completion by advancing the main looper's clock. A path that was never
 * registered gives an error report naming the file. freshPlayer clears the static instance so that
 * each test builds its own player.
 */
package com.gy.utils.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.audio.mediaplayer.OnMediaListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaPlayerUtilsTest {

    /** Records "event:isPlaying:currentTime" per report. */
    private static class Events implements OnMediaListener {
        /**
         * Entries look like "play:1:0"; the playing flag prints as 1 or 0.
         */
        final List<String> list = new ArrayList<>();
        /**
         * Message from the most recent onError.
         */
        String error;

        private void on(String name, MediaStatus s) {
            list.add(name + ":" + s.isPlaying + ":" + s.currentTime);
        }

        @Override public void onCompelete(MediaStatus s) { on("complete", s); }
        @Override public void onError(MediaStatus s, String what) { on("error", s); error = what; }
        @Override public void onPause(MediaStatus s) { on("pause", s); }
        @Override public void onPlay(MediaStatus s) { on("play", s); }
        @Override public void onSeek(MediaStatus s) { on("seek", s); }
        @Override public void onStop(MediaStatus s) { on("stop", s); }
    }

    @Before
    public void freshPlayer() {
        // the singleton of an earlier test (with that test's player and listeners) is dropped
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsToCompletionAndTogglesTheLoadedSource() {
        String path = "/sdcard/beva/song.mp3";
        // Registers a source with a duration of 3000 ms and no preparation delay, so it plays as
        // soon as it is opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayerUtils player = MediaPlayerUtils.getInstance(RuntimeEnvironment.getApplication());
        Events events = new Events();
        player.addOnMediaListener(events);

        player.play(path);
        // Playing for 1000 ms of looper time puts the position at 1000.
        idleFor(1000);
        player.playOrPause(path);
        // The first call pauses the path already loaded and the second resumes it, both keeping
        // position 1000.
        player.playOrPause(path);
        // 2500 ms is more than the 2000 ms left, so playback reaches 3000 and completes.
        idleFor(2500);

        assertEquals("play:1:0", events.list.get(0));
        assertEquals("pause:0:1000", events.list.get(1));
        assertEquals("play:1:1000", events.list.get(2));
        assertEquals("complete:0:3000", events.list.get(3));
        // No further report follows the completion.
        assertEquals(4, events.list.size());
    }

    @Test
    public void sourceThatCannotOpenIsReportedAsError() {
        MediaPlayerUtils player = MediaPlayerUtils.getInstance(RuntimeEnvironment.getApplication());
        Events events = new Events();
        player.addOnMediaListener(events);

        // This path is not registered with ShadowMediaPlayer, so opening it fails.
        player.play("/sdcard/none.mp3");
        idleFor(10);

        assertEquals("error:0:0", events.list.get(0));
        // The error text names the file that failed.
        assertTrue(events.error, events.error.contains("none.mp3"));
    }
}
