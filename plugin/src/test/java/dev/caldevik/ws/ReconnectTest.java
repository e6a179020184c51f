/*
 * Checks Reconnect's backoff: delays double from 5 up to a ceiling of 300, only one reconnect may
 * be pending at a time, and reset starts again at 5.
 */
package dev.caldevik.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReconnectTest {

    /**
     * Clearing the pending slot lets the next call schedule again.
     */
    private static long next(Reconnect r) {
        long delay = r.scheduleNext().orElseThrow();
        r.clearPending();
        return delay;
    }

    @Test
    void delaysDoubleToTheCeilingStayThereAndResetOnLogin() {
        Reconnect r = new Reconnect();
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 7; i++) delays.add(next(r));
        // Doubling 160 gives 320, which is capped at 300.
        assertEquals(List.of(5L, 10L, 20L, 40L, 80L, 160L, 300L), delays);
        for (int i = 0; i < 100; i++) assertEquals(300L, next(r));
        assertTrue(r.scheduleNext().isPresent());
        assertTrue(r.scheduleNext().isEmpty(), "one reconnect pending at a time");
        r.reset();
        assertEquals(5L, next(r));
    }
}
