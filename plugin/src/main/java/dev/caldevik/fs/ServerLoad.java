package dev.caldevik.fs;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * How loaded the server is, and when the current tick leaves room for work.
 *
 * <p>{@link #sample} rates the load since it last looked, from the server's own signals: a tick
 * still running or one that took long, low TPS, how long the main thread waited for a CPU (from
 * its schedstat file, where there is one), cgroup CPU throttling, and, only where the main
 * thread's wait is unknown, the machine's overall CPU load, which never rates above
 * {@code MODERATE}. {@link #quietUntil} and {@link #tickEndsAt} estimate the tick schedule from
 * the measured main-thread cost per tick.</p>
 *
 * <p>Only {@code tickCost} is volatile; the rest of the mutable state is meant to be used from a
 * single thread.</p>
 */
public final class ServerLoad {

  /**
   * Load levels in rising order; a sample's level is the highest one noted, so their order
   * matters.
   */
  public static final int NONE = 0;
  public static final int MODERATE = 1;
  public static final int HIGH = 2;

  private static final long MS = 1_000_000L;
  /** A tick this long is slow. */
  private static final long SLOW_TICK = 55 * MS;
  /** A tick still running after this long means the server is stalled. */
  private static final long STALLED_TICK = 100 * MS;
  /**
   * Plausibility ceiling on a single gap. A host that slept measures its first gap in hours;
   * such a gap is not a tick and is not reported.
   */
  private static final long NOT_A_TICK = 5_000_000_000L;
  /** Share of the window the main thread waited for a CPU beyond its usual wait. */
  private static final double WAIT_MODERATE = 0.02;
  /**
   * A wait over a tenth of the window beyond the usual one rates HIGH; over two percent rates
   * MODERATE.
   */
  private static final double WAIT_HIGH = 0.10;
  /**
   * One tick at 20 TPS.
   */
  private static final long TICK = 50 * MS;
  /** Slack added to the measured tick cost. */
  private static final long TICK_GUARD = 3 * MS;

  private final Ticks ticks;
  private final MainThread main;
  private final ThreadMXBean threads;
  /** The cgroup we may be throttled in, or {@code null}. */
  private final Path cgroup;
  /** CPUs we can actually use. Read once. */
  private final int cores;
  /** The host's own CPU numbers, or null when they are not used. */
  private final Object os;

  /**
   * Tick facts handed in by the caller, kept to plain values so this class needs no game
   * types.
   */
  public interface Ticks {
    double tps();

    /** Longest gap between ticks since last asked, resetting on read. 0 when nothing has run. */
    long takeLongestGapNanos();

    /** {@link System#nanoTime} when the most recent tick finished. */
    long lastTickNanos();

    /**
     * Stands in when there are no tick facts: 20 TPS and no gaps never raise a level, and the last
     * tick always reads as just ended.
     */
    Ticks NONE = new Ticks() {
      public double tps() { return 20D; }
      public long takeLongestGapNanos() { return 0L; }
      /** Now: "a tick ended moments ago", which withholds rather than grants. */
      public long lastTickNanos() { return System.nanoTime(); }
    };
  }

  /**
   * The main thread as {@link #sample} sees it: its id and, where the kernel offers one, its
   * schedstat file.
   */
  public static final class MainThread {
    final long id;
    final Path schedstat;

    MainThread(long id, Path schedstat) {
      this.id = id;
      this.schedstat = schedstat;
    }

    /**
     * The calling thread, so call it on the server thread. Also looks up the thread's readable
     * schedstat file, so waiting for a CPU can be measured; without it that signal is skipped.
     */
    public static MainThread current() {
      Path schedstat = null;
      try {
        Path self = Paths.get("/proc/thread-self");
        if (Files.exists(self)) {
          // Resolving the link pins the file to this thread's id, so it still names the main
          // thread when read later from another thread.
          Path file = self.toRealPath().resolve("schedstat");
          if (Files.isReadable(file)) schedstat = file;
        }
      } catch (IOException | RuntimeException ignore) {
        // No /proc: go on without schedstat.
      }
      // The id is taken from the calling thread, so this must run on the thread to be watched.
      return new MainThread(Thread.currentThread().getId(), schedstat);
    }

    /** No main thread to watch; its signals are skipped. */
    public static MainThread none() { return new MainThread(-1L, null); }
  }

  public static final class Reading {
    public final int level;
    public final String why;

    Reading(int level, String why) {
      this.level = level;
      this.why = why;
    }
  }

  /**
   * -1 until a first sample measures the cost; quietUntil makes no claim while it is negative.
   */
  private volatile long tickCost = -1;
  /**
   * Starts at construction, so the first sample's window spans from here.
   */
  private long sampledAt = System.nanoTime();
  /**
   * The cumulative counters start at -1 so the first sample only records a baseline and rates
   * nothing from them.
   */
  private long mainCpu = -1;
  private long runDelay = -1;
  private long throttledPeriods = -1;
  private long throttledNanos = -1;
  /**
   * -1 until learned; treated as 0 when work starts before any quiet sample.
   */
  private double usualWait = -1;

  public ServerLoad(Ticks ticks, MainThread main) {
    this.ticks = ticks;
    this.main = main;
    this.threads = ManagementFactory.getThreadMXBean();
    this.cgroup = cgroupCpuDir();
    this.cores = effectiveCores(cgroup);
    // Where the main thread's own delay is known, the host's number is not needed.
    this.os = main.schedstat == null ? systemCpu() : null;
  }

  public int cores() { return cores; }

  public double tps() { return ticks.tps(); }

  /**
   * The nanoTime until which work should wait so it does not run alongside a tick, or 0 when
   * there is nothing to wait for or no estimate.
   */
  public long quietUntil(long now) {
    long cost = tickCost;
    long last = ticks.lastTickNanos();
    long since = now - last;
    // No cost measured yet, a backwards clock, or a stalled tick: no claim.
    if (cost < 0 || since < 0 || since > STALLED_TICK) return 0L;
    long busy = cost + TICK_GUARD;
    // The tick is probably still running: wait until it should be done.
    if (since < busy) return last + busy;
    // The next tick is due soon: wait until that one should be done.
    if (since >= TICK - TICK_GUARD) return Math.max(last + TICK + busy, now + TICK_GUARD);
    return 0L;
  }

  /**
   * When the running tick should end: the last tick's end plus the measured cost, moved on by
   * whole ticks (at most three) while that lies in the past.
   */
  public long tickEndsAt(long now) {
    // An unmeasured cost (-1) counts as 0, so the estimate is the last tick's end.
    long end = ticks.lastTickNanos() + Math.max(0, tickCost);
    // At most three ticks forward, so a long stall can still return a time in the past.
    for (int behind = 0; behind < 3 && end < now; behind++) end += TICK;
    return end;
  }

  public Reading sample(boolean caldevikWorked) {
    long now = System.nanoTime();
    // At least 1 ns, so the divisions below never divide by zero.
    long window = Math.max(1, now - sampledAt);
    sampledAt = now;
    Worst worst = new Worst();

    long cpu = mainThreadCpu();
    long mainUsed = cpu < 0 || mainCpu < 0 ? -1 : cpu - mainCpu;
    mainCpu = cpu;

    long silent = now - ticks.lastTickNanos();
    long gap = ticks.takeLongestGapNanos();
    // No tick for a second while the main thread barely ran: the server is idle, not stalled.
    boolean resting = silent > STALLED_TICK * 10
        && (mainUsed < 0 || mainUsed < window / 10);

    // Main-thread CPU per tick, smoothed.
    if (!resting && mainUsed >= 0) {
      // Scales the CPU used to one tick's length: 30 ms over a 100 ms window gives 15 ms per tick.
      long perTick = (long) (mainUsed * (double) TICK / window);
      // Exponential smoothing, 30 % weight to the newest sample.
      tickCost = tickCost < 0 ? perTick : (long) (tickCost * 0.7 + perTick * 0.3);
    }

    if (!resting) {
    if (silent > STALLED_TICK) {
      worst.note(HIGH, "a tick has been running for " + silent / MS + " ms");
    }
    // Cap the believable band: a sleep-gap is not a tick. Above that, the
    // sustained TPS below is the honest signal anyway.
    if (gap < NOT_A_TICK && gap > STALLED_TICK) {
      worst.note(HIGH, "a tick took " + gap / MS + " ms");
    } else if (gap < NOT_A_TICK && gap > SLOW_TICK) {
      worst.note(MODERATE, "a tick took " + gap / MS + " ms");
    }

    double tps = ticks.tps();
    if (tps < 15) worst.note(HIGH, String.format(Locale.ROOT, "%.1f TPS", tps));
    else if (tps < 18) worst.note(MODERATE, String.format(Locale.ROOT, "%.1f TPS", tps));
    }

    long delay = runDelay();
    // Needs two readings; the first readable one only sets the baseline.
    if (delay >= 0 && runDelay >= 0) {
      // Share of the window spent waiting: 5 ms of new wait over 100 ms gives 0.05.
      double waited = (double) (delay - runDelay) / window;
      if (!caldevikWorked) {
        // Learn the usual wait while we are not working.
        usualWait = usualWait < 0 ? waited : usualWait * 0.8 + waited * 0.2;
      } else {
        // Wait beyond the usual is taken as the delay our work added; it may include other load.
        double extra = waited - Math.max(0D, usualWait);
        // Converts the share back to milliseconds of this window.
        String why = "the game waited " + Math.round(extra * window / 1e6) + " ms for a CPU";
        if (extra > WAIT_HIGH) worst.note(HIGH, why);
        else if (extra > WAIT_MODERATE) worst.note(MODERATE, why);
      }
    }
    // Stored even when -1, so a failed read makes the next sample start a fresh baseline.
    runDelay = delay;

    long[] throttled = throttled();
    // Rated only when the throttled-period count rose since the last readable sample.
    if (throttled != null && throttledPeriods >= 0 && throttled[0] > throttledPeriods) {
      // Throttled since the last sample: HIGH when frozen for more than a tenth of the window.
      long frozen = Math.max(0, throttled[1] - throttledNanos);
      String why = "the server ran out of CPU quota (" + frozen / MS + " ms)";
      worst.note(frozen > window / 10 ? HIGH : MODERATE, why);
    }
    if (throttled != null) {
      // Kept from the last good read when this read fails, so the next good read compares against
      // it.
      throttledPeriods = throttled[0];
      throttledNanos = throttled[1];
    }

    // -1 when not used or unknown, which never passes 0.9.
    double machine = systemCpuLoad();
    if (machine > 0.9) worst.note(MODERATE, "the machine's CPU is " + Math.round(machine * 100) + "% busy");

    return new Reading(worst.level, worst.why);
  }

  private long mainThreadCpu() {
    if (main.id < 0) return -1;
    try {
      return threads.getThreadCpuTime(main.id);
    } catch (UnsupportedOperationException e) {
      return -1; // thread CPU time is not supported here
    }
  }

  /** Total nanoseconds the main thread has waited for a CPU, from schedstat, or -1 when unknown. */
  private long runDelay() {
    if (main.schedstat == null) return -1;
    try {
      String[] fields = new String(Files.readAllBytes(main.schedstat), StandardCharsets.US_ASCII)
          .trim().split(" ");
      // The second schedstat field is the time spent waiting on a runqueue.
      return fields.length >= 2 ? Long.parseLong(fields[1]) : -1;
    } catch (IOException | RuntimeException e) {
      return -1;
    }
  }

  /** {throttled periods, throttled nanos}, or null when there is no readable quota. */
  private long[] throttled() {
    if (cgroup == null) return null;
    try {
      long periods = -1;
      // Stays 0 when cpu.stat lists no throttled time; a missing nr_throttled makes the whole read
      // null.
      long nanos = 0;
      for (String line : Files.readAllLines(cgroup.resolve("cpu.stat"), StandardCharsets.US_ASCII)) {
        String[] kv = line.split(" ");
        if (kv.length != 2) continue;
        if (kv[0].equals("nr_throttled")) periods = Long.parseLong(kv[1]);
        else if (kv[0].equals("throttled_usec")) nanos = Long.parseLong(kv[1]) * 1000L;
        else if (kv[0].equals("throttled_time")) nanos = Long.parseLong(kv[1]);
      }
      return periods < 0 ? null : new long[]{periods, nanos};
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /**
   * The OS bean when it offers the system CPU load, else null. A JVM without
   * {@code com.sun.management} fails with a LinkageError, which is swallowed.
   */
  private static Object systemCpu() {
    try {
      Object bean = ManagementFactory.getOperatingSystemMXBean();
      return bean instanceof OperatingSystemMXBean ? bean : null;
    } catch (LinkageError e) {
      return null;
    }
  }

  private double systemCpuLoad() {
    if (os == null) return -1;
    try {
      return ((OperatingSystemMXBean) os).getSystemCpuLoad();
    } catch (RuntimeException | LinkageError e) {
      return -1;
    }
  }

  private static final class Worst {
    int level;
    String why;

    void note(int at, String reason) {
      // Strictly higher only, so among equal levels the first reason noted stays.
      if (at > level) {
        level = at;
        why = reason;
      }
    }
  }

  /**
   * The directory holding this process's cgroup {@code cpu.stat}, or null. Handles the v2 entry
   * and v1 cpu controllers, including combined ones such as "cpu,cpuacct", and also tries the
   * mount root in case the listed path is relative to a cgroup namespace.
   */
  static Path cgroupCpuDir() {
    List<String> lines;
    try {
      lines = Files.readAllLines(Paths.get("/proc/self/cgroup"), StandardCharsets.US_ASCII);
    } catch (IOException | RuntimeException e) {
      return null;
    }
    Path base = Paths.get("/sys/fs/cgroup");
    for (String line : lines) {
      String[] parts = line.split(":", 3);
      if (parts.length < 3) continue;
      // Leading slashes are stripped so resolve treats the cgroup path as relative to the base.
      String own = parts[2].replaceFirst("^/+", "");
      List<Path> candidates = new ArrayList<>();
      // The v2 unified entry has hierarchy 0 and an empty controller list.
      if (parts[0].equals("0") && parts[1].isEmpty()) {
        candidates.add(base.resolve(own));
        candidates.add(base);
      } else if (Arrays.asList(parts[1].split(",")).contains("cpu")) {
        // The controller may be mounted under its listed name or under a common combined name.
        for (String mount : new String[]{parts[1], "cpu", "cpu,cpuacct"}) {
          candidates.add(base.resolve(mount).resolve(own));
          candidates.add(base.resolve(mount));
        }
      }
      // The first candidate with a readable cpu.stat wins, checked line by line in file order.
      for (Path dir : candidates) if (Files.isReadable(dir.resolve("cpu.stat"))) return dir;
    }
    return null;
  }

  /**
   * The processor count, capped by the cgroup's CPU quota (v2 {@code cpu.max} or v1 cfs quota),
   * rounded up and at least 1.
   */
  static int effectiveCores(Path cgroup) {
    int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
    if (cgroup == null) return cpus;
    double quota = -1;
    try {
      Path max = cgroup.resolve("cpu.max");
      if (Files.isReadable(max)) {
        String[] v = new String(Files.readAllBytes(max), StandardCharsets.US_ASCII).trim().split(" ");
        // "max" means no quota; "150000 100000" gives 1.5 CPUs.
        if (v.length == 2 && !v[0].equals("max")) quota = Double.parseDouble(v[0]) / Double.parseDouble(v[1]);
      } else {
        Path q = cgroup.resolve("cpu.cfs_quota_us"), p = cgroup.resolve("cpu.cfs_period_us");
        if (Files.isReadable(q) && Files.isReadable(p)) {
          long us = Long.parseLong(new String(Files.readAllBytes(q), StandardCharsets.US_ASCII).trim());
          long period = Long.parseLong(new String(Files.readAllBytes(p), StandardCharsets.US_ASCII).trim());
          if (us > 0 && period > 0) quota = (double) us / period; // -1 is "unlimited"
        }
      }
    } catch (IOException | RuntimeException e) {
      // Unreadable quota: use the processor count.
    }
    // Rounded up and kept between 1 and the processor count: a 1.5 quota on 8 CPUs gives 2.
    return quota > 0 ? (int) Math.max(1, Math.min(cpus, Math.ceil(quota))) : cpus;
  }
}
