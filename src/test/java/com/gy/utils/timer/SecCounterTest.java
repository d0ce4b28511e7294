/*
 * SecCounter is a shared singleton that calls listeners once per elapsed second, grouped by key.
 * The test joins a second listener to a running key and removes one listener. It then removes the
 * whole key and checks that a new listener starts again from 1. waitFor polls for up to six
 * seconds in 100 ms steps.
 */
package com.gy.utils.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The settings timer and the player's timer listen under one key and must read one elapsed count.
 */
public class SecCounterTest {

    static class Ticks implements SecCounter.OnTimeListener {
        final List<Long> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onTime(long elapsedSec) {
            seen.add(elapsedSec);
        }

        long last() {
            // -1 stands for no tick seen yet.
            return seen.isEmpty() ? -1 : seen.get(seen.size() - 1);
        }
    }

    private static void waitFor(Ticks t, int count) throws InterruptedException {
        for (int i = 0; i < 60 && t.seen.size() < count; i++) {
            Thread.sleep(100);
        }
        assertTrue("ticks: " + t.seen, t.seen.size() >= count);
    }

    @Test
    public void listenersOfOneKeyShareItsCounterUntilTheKeyIsRemoved() throws Exception {
        SecCounter counter = SecCounter.getInstance();
        String key = "SettingsActivity-test";
        Ticks ui = new Ticks();
        Ticks player = new Ticks();
        counter.addOnTimeListener(key, ui);
        waitFor(ui, 2);
        counter.addOnTimeListener(key, player);
        waitFor(player, 1);
        // The first listener has already seen two ticks, so the joining listener's first value
        // must be at least 3, not 1.
        assertTrue("joins the running count: " + player.seen, player.seen.get(0) >= 3);

        counter.removeOnTimeListener(key, ui);
        int uiTicks = ui.seen.size();
        waitFor(player, 2);
        // Each tick adds one: with a first value of 3 and two ticks seen, the last must be 4.
        assertEquals(player.last(), player.seen.get(0) + player.seen.size() - 1);
        // One tick may already be under way when the listener is removed, so one extra is allowed.
        assertTrue(ui.seen.size() <= uiTicks + 1);

        counter.removeOnTimeListener(key);
        Ticks again = new Ticks();
        counter.addOnTimeListener(key, again);
        waitFor(again, 1);
        assertEquals("restarts after the key is removed", Long.valueOf(1), again.seen.get(0));
        // Clears the key again, so the singleton holds no listener of this test afterwards.
        counter.removeOnTimeListener(key);
    }
}
