/*
 * Measures ticks per second and is meant to be run once per tick. Each run writes the wall-clock
 * time into a 600-slot ring and tracks the longest nanosecond gap between runs. getTPS compares
 * against the time stamped a chosen number of ticks back. takeLongestGapNanos returns the maximum
 * and clears it.
 */
package dev.caldevik.utils;

import dev.caldevik.fs.ServerLoad;

import java.util.concurrent.atomic.AtomicLong;

public class TpsTracker implements Runnable, ServerLoad.Ticks {

	private final long[] tickHistory = new long[600];
	private int currentTick = 0;
	private long previousNanos;
	private volatile long lastTickNanos = System.nanoTime();
	private final AtomicLong longestGap = new AtomicLong();

	@Override
	public void run() {
		long now = System.nanoTime();
		if (previousNanos != 0L) longestGap.accumulateAndGet(now - previousNanos, Math::max);
		previousNanos = now;
		lastTickNanos = now;
		tickHistory[currentTick % tickHistory.length] = System.currentTimeMillis();
		currentTick++;
	}

	@Override
	public double tps() {
		return getTPS();
	}

	@Override
	public long takeLongestGapNanos() {
		return longestGap.getAndSet(0L);
	}

	@Override
	public long lastTickNanos() {
		return lastTickNanos;
	}

	public double getTPS() {
		return getTPS(100);
	}

	public double getTPS(int ticks) {
		// Until more than the requested number of ticks have run, a nominal 20.0 is reported.
		if (currentTick <= ticks) return 20.0;
		// Example: currentTick 700 and ticks 100 give slot 599, stamped 100 runs before the latest
		// one in slot 699, so 100 ticks divided by the elapsed seconds gives the rate.
		int target = (this.currentTick - 1 - ticks) % tickHistory.length;
		if (target < 0) target += tickHistory.length;
		long elapsed = System.currentTimeMillis() - tickHistory[target];
		return ticks / (elapsed / 1000.0d);
	}
}
