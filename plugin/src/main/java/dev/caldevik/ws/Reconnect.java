package dev.caldevik.ws;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Exponential backoff schedule for reconnecting to the bridge. Holds no
 * scheduler reference.
 *
 * <p>The first attempt comes 5 s after the close, doubling to a 5-minute
 * ceiling. {@link #reset()} clears the attempt counter so the next failure
 * starts small again.</p>
 */
public final class Reconnect {

    private static final long INITIAL_DELAY_SECONDS = 5L;
    private static final long MAX_DELAY_SECONDS = 300L;

    private final AtomicBoolean pending = new AtomicBoolean(false);
    private final AtomicInteger attempts = new AtomicInteger(0);

    /** Next delay in seconds, or empty if a reconnect is already pending. */
    public Optional<Long> scheduleNext() {
        // Only one reconnect may be waiting at a time. A second close, or a second caller, gets
        // empty until clearPending() or reset() releases the flag.
        if (!pending.compareAndSet(false, true)) return Optional.empty();
        // Each call uses the current attempt count, then bumps it. Delays run 5, 10, 20, 40, 80,
        // 160, then 300 s. The sixth doubling (320 s) is the first to be capped at
        // MAX_DELAY_SECONDS, so the shift stops there and the delay stays 300 s however many
        // attempts fail.
        long delay = Math.min(MAX_DELAY_SECONDS,
                INITIAL_DELAY_SECONDS * (1L << Math.min(6, attempts.getAndIncrement())));
        return Optional.of(delay);
    }

    public void reset() {
        // Clearing pending here as well lets a manual reconnect proceed even if a timer was
        // already armed.
        pending.set(false);
        attempts.set(0);
    }

    public void clearPending() {
        pending.set(false);
    }
}
