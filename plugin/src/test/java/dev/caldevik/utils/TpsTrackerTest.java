/*
 * Drives TpsTracker by calling run directly as a tick, checking the rate over a one-tick window
 * and how the longest gap is read and then reset.
 */
package dev.caldevik.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TpsTrackerTest {

    @Test
    void ratesFromTheTickThatManyTicksBackAndResetsTheLongestGap() throws Exception {
        TpsTracker tracker = new TpsTracker();
        tracker.run();
        assertEquals(20.0, tracker.getTPS(1), "nominal until more ticks than asked have run");
        Thread.sleep(100);
        tracker.run();
        double tps = tracker.getTPS(1);
        // One tick across at least 100 ms means at most 10 ticks per second.
        assertTrue(tps > 0 && tps <= 10.0, "one tick over at least 100 ms: " + tps);
        assertTrue(tracker.takeLongestGapNanos() >= 100_000_000L);
        assertEquals(0, tracker.takeLongestGapNanos());
        // 700 quick ticks wrap the ring, so the default window only sees recent, fast ticks.
        for (int i = 0; i < 700; i++) tracker.run();
        assertTrue(tracker.getTPS() > 20.0, "the ring wraps to a recent tick");
    }
}
