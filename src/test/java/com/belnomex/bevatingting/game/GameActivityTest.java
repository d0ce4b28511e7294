/*
 * Builds GameActivity with Robolectric and advances the main looper until the libGDX stage, which
 * is read from Gdx.input's input processor, holds a Pike. It then checks the actor counts and taps
 * the higher of the two image buttons through the game view, which must finish the activity.
 */
package com.belnomex.bevatingting.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.GameActivity;
import com.belnomex.bevatingting.game.actor.InteractToy;
import com.belnomex.bevatingting.game.actor.Pike;
import com.belnomex.bevatingting.game.stage.BevaStage;
import com.belnomex.bevatingting.game.wigdet.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The voice game in GameActivity: its libGDX stage loads the game art while frames render, then
 * holds the toys, Pike and the call button; a tap on the balloon leaves the game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Counts actors of the given type, subclasses included, among the stage's root actors.
     */
    private static int count(BevaStage stage, Class<?> type) {
        int n = 0;
        for (Actor actor : stage.getActors()) {
            if (type.isInstance(actor)) n++;
        }
        return n;
    }

    @Test
    public void gameLoadsItsSceneAndTheBalloonLeavesIt() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        FrameLayout root = activity.findViewById(R.id.flyt_gameRoot);
        // The game view is taken to be the last child added to the root layout.
        View gameView = root.getChildAt(root.getChildCount() - 1);

        // The atlases load on libGDX's loader thread; frames run on the main looper's clock.
        BevaStage stage = null;
        // Each round advances 100 ms of main-looper time and sleeps 5 ms of real time so the
        // loader thread can progress, giving up after 300 rounds.
        for (int i = 0; i < 300 && (stage == null || count(stage, Pike.class) == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            stage = (BevaStage) Gdx.input.getInputProcessor();
        }
        assertNotNull(stage);
        assertEquals(1, count(stage, Pike.class));
        assertEquals(5, count(stage, InteractToy.class));
        // The balloon (back) and the call button.
        assertEquals(2, count(stage, ImageButton.class));

        Actor balloon = null;
        for (Actor actor : stage.getActors()) {
            // In stage coordinates y grows upward, so the higher of the two buttons is the
            // balloon.
            if (actor instanceof ImageButton && (balloon == null || actor.getY() > balloon.getY())) balloon = actor;
        }
        // Taps the centre of the balloon, converted to screen coordinates (y grows downward) so it
        // can be sent as a MotionEvent.
        Vector2 at = stage.stageToScreenCoordinates(new Vector2(balloon.getX() + balloon.getWidth() / 2,
                balloon.getY() + balloon.getHeight() / 2));
        long now = SystemClock.uptimeMillis();
        assertFalse(activity.isFinishing());
        gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // The up event follows the down 50 ms later at the same point, which counts as a tap.
        gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        assertTrue(activity.isFinishing());
    }
}
