/*
 * Bounds how long a regex match may run. A deadline is fixed once against the monotonic nano
 * clock, and guard wraps the input so that every 4096th character read asks whether that deadline
 * has passed and, if so, throws Expired out of the matcher mid-scan.
 */
package dev.caldevik.fs;

/**
 * A wall-clock limit on regex matching. Java's {@link java.util.regex.Pattern} has no timeout, so a guarded
 * {@link CharSequence} the matcher runs over checks the clock as it is scanned and throws {@link Expired} once the
 * deadline has passed.
 */
public final class Deadline
{
    /** Thrown by a guarded sequence when the deadline passes mid-match. Unchecked, and carries no stack trace. */
    public static final class Expired extends RuntimeException
    {
        public Expired()
        {
            // Passing false for suppression and for a writable stack trace makes the exception
            // cheap to build and throw from deep inside a regex scan.
            super("deadline", null, false, false);
        }
    }

    private final long atNanos;

    private Deadline(long atNanos)
    {
        this.atNanos = atNanos;
    }

    /** A deadline {@code millis} milliseconds from now. */
    public static Deadline in(long millis)
    {
        // A negative limit is clamped to zero, so the deadline is the current instant and passed()
        // turns true as soon as the clock moves past it.
        return new Deadline(System.nanoTime() + Math.max(0, millis) * 1_000_000L);
    }

    public boolean passed()
    {
        // Wrap-safe comparison: true once the current time is past the deadline.
        return System.nanoTime() - atNanos > 0;
    }

    /** Wraps {@code s} so that reading it periodically checks this deadline, letting a {@code Matcher} over it bail out. */
    public CharSequence guard(CharSequence s)
    {
        return new Guarded(s, this);
    }

    private static final class Guarded implements CharSequence
    {
        private final CharSequence s;
        private final Deadline deadline;
        // Checking the clock on every charAt would dominate a regex scan; check every 4096 reads.
        private int reads;

        Guarded(CharSequence s, Deadline deadline)
        {
            this.s = s;
            this.deadline = deadline;
        }

        @Override
        public int length()
        {
            return s.length();
        }

        @Override
        public char charAt(int index)
        {
            // The counter ticks on every read, so the clock is consulted on reads 4096, 8192 and
            // so on; a scan of fewer than 4096 reads never throws.
            if (((++reads) & 0xFFF) == 0 && deadline.passed())
                throw new Expired();
            return s.charAt(index);
        }

        @Override
        public CharSequence subSequence(int start, int end)
        {
            // Sub-sequences stay guarded under the same deadline, each with its own read count
            // starting from zero.
            return new Guarded(s.subSequence(start, end), deadline);
        }

        @Override
        public String toString()
        {
            return s.toString();
        }
    }
}
