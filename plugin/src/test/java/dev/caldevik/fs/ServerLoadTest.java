/*
 * Checks how ServerLoad rates the server from tick data, and how Throttle reports that load. ticks
 * builds a fake with a fixed TPS, a fixed longest tick gap in milliseconds, and a last tick placed
 * a given number of milliseconds before each call. rate takes a single sample from a fresh
 * ServerLoad and prints its level and reason.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ServerLoadTest {

    private static ServerLoad.Ticks ticks(double tps, long gapMs, long lastTickMsAgo) {
        return new ServerLoad.Ticks() {
            public double tps() { return tps; }
            public long takeLongestGapNanos() { return gapMs * 1_000_000L; }
            // Recomputed on every call, so the last tick stays the same distance in the past.
            public long lastTickNanos() { return System.nanoTime() - lastTickMsAgo * 1_000_000L; }
        };
    }

    /** The first sample's level; counters that need a baseline rate nothing yet. */
    private static String rate(double tps, long gapMs, long lastTickMsAgo) {
        ServerLoad.Reading r = new ServerLoad(ticks(tps, gapMs, lastTickMsAgo), ServerLoad.MainThread.current()).sample(false);
        return r.level + " " + r.why;
    }

    @Test
    void ticksAndTpsRateTheLoad() {
        // 20 TPS with no gap rates level 0 with no reason; 17 TPS rates 1 and 10 TPS rates 2.
        assertEquals("0 null", rate(20, 0, 1));
        assertEquals("1 17.0 TPS", rate(17, 0, 1));
        assertEquals("2 10.0 TPS", rate(10, 0, 1));
        // A 70 ms tick rates 1 and a 150 ms tick rates 2.
        assertEquals("1 a tick took 70 ms", rate(20, 70, 1));
        assertEquals("2 a tick took 150 ms", rate(20, 150, 1));
        // A six-second gap rates 0, unlike the shorter gaps above.
        assertEquals("0 null", rate(20, 6_000, 1));
        // With the last tick 300 ms ago, the sample reports a tick still running. The elapsed time
        // varies, so its digits are masked.
        assertEquals("2 a tick has been running for N ms", rate(20, 0, 300).replaceAll("\\d+ ms", "N ms"));
        // No tick for seconds while the main thread rests: idle, not stalled.
        assertEquals("0 null", rate(10, 0, 2_000));
    }

    @Test
    void theThrottleRecordsTheWorstLevelAndLogsHeavyLoad() throws Exception {
        List<String> logged = new ArrayList<>();
        Logger log = Logger.getAnonymousLogger();
        // Messages go only to the capturing handler, not to the console.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // A ServerLoad reading a steady 10 TPS, which rates as HIGH.
        Throttle throttle = new Throttle(new ServerLoad(ticks(10, 0, 1), ServerLoad.MainThread.current()), log);
        try {
            long until = System.currentTimeMillis() + 5_000;
            int pressure = 0;
            // Polls every 50 ms for up to five seconds until the throttle reports pressure.
            while (pressure == 0 && System.currentTimeMillis() < until) {
                Thread.sleep(50);
                pressure = throttle.takePressure();
            }
            assertEquals(ServerLoad.HIGH, pressure);
            // After a 600 ms begin/end span under this load, the first logged message names the
            // TPS reading.
            throttle.begin();
            Thread.sleep(600);
            throttle.end();
            assertEquals("[Caldevik] Slowing file work while the server is under load: 10.0 TPS.", logged.get(0));
            // A throttle from none() reports no pressure.
            assertEquals(0, Throttle.none().takePressure());
        } finally {
            throttle.shutdown();
        }
    }
}
