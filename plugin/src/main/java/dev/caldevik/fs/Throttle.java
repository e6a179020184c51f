package dev.caldevik.fs;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Keeps file work off the CPU the server needs.
 *
 * <p>The throttle meters CPU time: a call may use a limited share of a core, within a small burst,
 * and a call that wants more pays for it in delay. Nothing is rejected - work is only spread out.
 *
 * <p>The share adapts: while the server is not under load it grows, and load warnings pull it back.
 * The worst load level seen is recorded for callers to report.
 *
 * <p>CPU time is read from the thread that does the work. Where per-thread CPU accounting is not
 * available, elapsed time is charged instead.
 */
public final class Throttle {
    // ---- Tuning -----------------------------------------------------------------------------

    /** The lowest share, used while the server is under heavy load. */
    static final double MIN_SHARE = 0.02;
    /** Where the share starts, and where it returns to after a long idle period. */
    static final double START_SHARE = 0.10;
    /** What one clear sample raises the share by once slow start is over. */
    private static final double STEP = 0.05;
    /** Fraction of wall time charged at least, when CPU time can be read. */
    private static final double WAIT_WEIGHT = 0.25;

    /**
     * All durations below are in nanoseconds; MS is one millisecond in those units.
     */
    private static final long MS = 1_000_000L;
    /** The most credit that can be banked for a burst. */
    private static final long BURST = 5 * MS;
    /** The longest single pause in {@link #breathe()}. */
    private static final long MAX_SLEEP = 250 * MS;
    /** How often the server load is sampled. */
    private static final long SAMPLE_MS = 250L;
    /** No work for this long resets the share to its starting value. */
    private static final long IDLE_RESET = 10_000 * MS;
    /** Minimum interval between two load log lines. */
    private static final long LOG_EVERY = 60_000 * MS;

    private final ServerLoad load;
    private final Logger log;
    private final double maxShare;
    private final boolean sharedCpu;

    private final ThreadMXBean threads;
    private final boolean cpuClock;
    private final ScheduledExecutorService sampler;
    private final ThreadLocal<long[]> marks = new ThreadLocal<>();

    // Mutable state; one lock keeps the sampler and the workers seeing a consistent picture.
    private double share = START_SHARE;
    private boolean slowStart = true;
    /**
     * The bucket starts full, so the very first span can run for a full burst without pausing.
     */
    private double credit = BURST;
    private long refilledAt = System.nanoTime();
    private long windowStart = System.nanoTime();
    private double charged;
    private int active;
    private boolean workedInWindow;
    private long lastWorked;
    private int worst;

    /**
     * Backdated by one interval, so the first heavy-load reading is logged at once.
     */
    private long loggedAt = System.nanoTime() - LOG_EVERY;

    public Throttle(ServerLoad load, Logger log) {
        this.load = load;
        this.log = log;
        // The share is a fraction of one core, so a share of N allows N cores' worth of CPU time.
        this.maxShare = load.cores();
        this.sharedCpu = load.cores() == 1;
        this.threads = ManagementFactory.getThreadMXBean();
        this.cpuClock = cpuClock(threads);
        this.sampler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "caldevik-load");
            t.setDaemon(true);
            return t;
        });
        sampler.scheduleWithFixedDelay(this::sample, SAMPLE_MS, SAMPLE_MS, TimeUnit.MILLISECONDS);
    }

    /** A throttle that never pauses. */
    private Throttle() {
        this.load = null;
        this.log = null;
        // With load null every hook returns early, so these values are never read.
        this.maxShare = Double.MAX_VALUE;
        this.sharedCpu = false;
        this.threads = null;
        this.cpuClock = false;
        this.sampler = null;
    }

    public static Throttle none() {
        return new Throttle();
    }

    // Per-thread CPU time may be unsupported or denied; both degrade to wall-clock accounting.
    private static boolean cpuClock(ThreadMXBean threads) {
        try {
            if (!threads.isCurrentThreadCpuTimeSupported()) return false;
            // Turning on measurement may throw SecurityException; it lands in the same fallback as
            // unsupported.
            if (!threads.isThreadCpuTimeEnabled()) threads.setThreadCpuTimeEnabled(true);
            return true;
        } catch (UnsupportedOperationException | SecurityException e) {
            return false;
        }
    }

    /** Current ticks per second. 20 when there is no server load source. */
    public double tps() {
        return load == null ? 20.0 : load.tps();
    }

    public int cores() {
        return load == null ? Runtime.getRuntime().availableProcessors() : load.cores();
    }

    /** The worst level seen since the last call, then reset. */
    public synchronized int takePressure() {
        int seen = worst;
        worst = 0;
        return seen;
    }

    // ---- Worker hooks -----------------------------------------------------------------------
    // Call sites bracket their work as begin(); breathe()...; end(), all on the calling thread.

    /** Start a measured span. On a single core, first wait for the server to be clear. Paired with {@link #end()}. */
    public void begin() {
        if (load == null) return;
        if (sharedCpu) waitForClear();
        // The marks are taken after the wait, so time spent waiting for a clear server is never
        // charged.
        marks.set(new long[] { cpuNow(), System.nanoTime() });
        synchronized (this) { active++; workedInWindow = true; }
    }

    /** Close the span and charge it. Without a matching begin on this thread, nothing happens. */
    public void end() {
        if (load == null) return;
        long[] mark = marks.get();
        if (mark == null) return;
        // Removed before charging, so a second end() without a begin() does nothing.
        marks.remove();
        long now = System.nanoTime();
        long used = used(mark, now);
        synchronized (this) {
            charge(used, now);
            active--;
            lastWorked = now;
        }
    }

    /**
     * A point inside a span: charge what the work used since the last mark and pause, bounded by
     * {@link #MAX_SLEEP}, if it used more than the current share allows.
     */
    public void breathe() {
        if (load == null) return;
        long[] mark = marks.get();
        if (mark == null) return;
        long now = System.nanoTime();
        long used = used(mark, now);
        long debt;
        synchronized (this) { debt = charge(used, now); }
        // Pausing happens outside the lock so other workers and the sampler are not held up.
        if (debt > 0) pause(Math.min(debt, MAX_SLEEP));
        if (sharedCpu) waitForClear();
        // The marks are reset after the pause, so sleep time is not charged again at the next
        // breathe.
        mark[0] = cpuNow();
        mark[1] = System.nanoTime();
    }

    /**
     * On a single-core host, wait until the server reports it is quiet, for at most a second; if it
     * never does, wait out the end of the current tick instead.
     */
    private void waitForClear() {
        long giveUp = System.nanoTime() + 1_000 * MS;
        long now = System.nanoTime();
        while (now < giveUp) {
            long clear = load.quietUntil(now) - now;
            // An interrupted thread stops waiting, because pause would return at once and the loop
            // would spin.
            if (clear <= 0 || Thread.currentThread().isInterrupted()) return;
            pause(Math.min(clear, giveUp - now));
            now = System.nanoTime();
        }
        now = System.nanoTime();
        long gap = load.tickEndsAt(now) - now;
        if (gap > 0) pause(gap);
    }

    private static void pause(long nanos) {
        try {
            TimeUnit.NANOSECONDS.sleep(nanos);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private long cpuNow() {
        return cpuClock ? threads.getCurrentThreadCpuTime() : -1;
    }

    // CPU time where it can be read, but at least a quarter of the wall time; otherwise the full wall time.
    private long used(long[] mark, long now) {
        long wall = now - mark[1];
        if (!cpuClock || mark[0] < 0) return wall;
        long cpu = threads.getCurrentThreadCpuTime() - mark[0];
        // Blocking I/O burns little CPU, so a quarter of wall time is charged at minimum; for
        // example 100 ms wall with 10 ms CPU charges 25 ms.
        return Math.max(cpu, (long) (wall * WAIT_WEIGHT));
    }

    /** Refill, subtract, and return how long the caller should sleep to stay at the current share. */
    private long charge(long used, long now) {
        // Credit refills at share nanoseconds per elapsed nanosecond; at 0.10, 50 ms idle adds 5
        // ms, which is already the BURST cap.
        credit = Math.min(BURST, credit + (now - refilledAt) * share);
        refilledAt = now;
        credit -= used;
        // Bound the debt so one long span never owes more than a second of pause.
        credit = Math.max(credit, -share * 1_000.0 * MS);
        charged += used;
        // Sleep is the time needed to refill to zero; for example -3 ms of credit at share 0.10
        // gives 30 ms.
        return credit >= 0 ? 0 : (long) (-credit / share);
    }

    /** Once per sample: read the server load and adjust the share. */
    private void sample() {
        try {
            boolean worked;
            synchronized (this) {
                // A span that started and ended inside the window still counts as work through
                // workedInWindow.
                worked = workedInWindow || active > 0;
            }
            // The load source is called outside the lock so workers are not blocked while it runs.
            ServerLoad.Reading reading = load.sample(worked);

            long now = System.nanoTime();
            synchronized (this) {
                worst = Math.max(worst, reading.level);
                // This is the average cores used over the window; the max with 1 avoids dividing
                // by zero.
                double used = charged / Math.max(1L, now - windowStart);
                charged = 0;
                windowStart = now;

                if (!worked) {
                    // After a long idle period the next burst starts from the initial share again.
                    if (now - lastWorked > IDLE_RESET) {
                        share = START_SHARE;
                        slowStart = true;
                    }
                    // The flag carries into the next window only while a span is still open.
                    workedInWindow = active > 0;
                    return;
                }

                lastWorked = now;
                if (reading.level == ServerLoad.HIGH) {
                    share = MIN_SHARE;
                    slowStart = false;
                } else if (reading.level == ServerLoad.MODERATE) {
                    share = Math.max(MIN_SHARE, share / 2);
                    slowStart = false;
                } else {
                    // Grow (multiplicatively during slow start), but not far past what the last window used.
                    double needed = Math.max(START_SHARE, used * 2);
                    double grown = slowStart ? share * 1.5 : share + STEP;
                    share = Math.min(maxShare, Math.min(grown, needed));
                }
                workedInWindow = active > 0;
                // Only heavy load is logged, and at most once per LOG_EVERY.
                if (reading.level != ServerLoad.HIGH || now - loggedAt <= LOG_EVERY) return;
                loggedAt = now;
            }
            log.info("[Caldevik] Slowing file work while the server is under load: " + reading.why + ".");
        } catch (RuntimeException e) {
            // An exception would cancel further runs of the scheduled sampler.
        }
    }

    public void shutdown() {
        if (load == null) return;
        sampler.shutdownNow();
    }
}
