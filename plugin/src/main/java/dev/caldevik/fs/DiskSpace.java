/*
 * Decides whether a write fits on the disk while keeping back a reserve of 5% of the disk's size,
 * clamped between 512 MB and 2 GB. Up-front checks subtract the write's size from usable space;
 * running checks only compare current usable space with the reserve. Both throw an FsError whose
 * sizes come from describe. The disk is measured at the nearest directory that already exists, and
 * a disk that reports no total size is never blocked.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * How much room a write may use before it would leave the server's disk too full to keep going. Caldevik refuses a
 * write rather than take the last of the space: it leaves a reserve, {@link #reserveFor(long)}.
 *
 * <p>A write that knows its size up front is checked once ({@link #ensureRoom}); one that cannot know it, such as an
 * extraction, re-measures the disk as it goes ({@link #ensureStillRoom(Path, String)}). Either way the failure carries
 * a plain message rather than a naked "no space left on device".</p>
 */
final class DiskSpace
{
    private static final long MB = 1048576L;
    private static final long GB = 1024L * MB;

    /** The smallest a reserve ever is. */
    static final long MIN_RESERVE = 512L * MB;
    /** The largest a reserve ever is. */
    static final long MAX_RESERVE = 2L * GB;
    /** Writes of at most this size are not checked at all. */
    static final long SMALL = MB;
    /** An extraction re-checks the disk after it has laid this much down, so it never carries a stale estimate far. */
    static final long CHECK_EVERY = 8 * MB;

    private static final String FREE_SOME =
            "Free some space first — old backups, logs and unused worlds are the usual culprits.";

    private DiskSpace()
    {
    }

    /** The free space to keep back: 5% of the disk, held between {@link #MIN_RESERVE} and {@link #MAX_RESERVE}. */
    static long reserveFor(long total)
    {
        // For example a 100 GB disk gives 5 GB, clamped to 2 GB; a 20 GB disk gives 1 GB; a 4 GB
        // disk gives about 205 MB, raised to 512 MB.
        return Math.max(MIN_RESERVE, Math.min(MAX_RESERVE, total / 20));
    }

    /**
     * Refuses the write outright if it would take the disk below the reserve. For writes that know what they will take
     * before taking it.
     */
    static void ensureRoom(Path dir, long bytes, String what) throws FsError
    {
        // Writes of a megabyte or less skip the file-system calls entirely.
        if (bytes <= SMALL)
            return;
        File at = existing(dir);
        long total = at.getTotalSpace();
        if (total <= 0)
            return; // the disk cannot be measured — never block on a number we do not have
        long free = at.getUsableSpace();
        long reserve = reserveFor(total);
        // Usable space is what this process can actually write. For instance with a 2 GB reserve,
        // 3 GB usable and a 1.5 GB write, only 1.5 GB would remain, so the write is refused.
        if (free - bytes >= reserve)
            return;
        throw new FsError(FsResponsePayload.Code.IO_ERROR, "There isn't room for " + what
                + " on the server's disk: it needs " + describe(bytes)
                + ", " + describe(free) + " is free, and Caldevik leaves " + describe(reserve)
                + " free so the server can keep saving its worlds. " + FREE_SOME);
    }

    /**
     * Re-measures the disk and stops the writer if the reserve is gone. For writes that cannot know what they will
     * take up front (a zip's deflated size says nothing about what it unpacks to).
     */
    static void ensureStillRoom(Path dir, String stopped) throws FsError
    {
        File at = existing(dir);
        long total = at.getTotalSpace();
        if (total <= 0)
            return;
        long free = at.getUsableSpace();
        long reserve = reserveFor(total);
        // Nothing is subtracted here, unlike ensureRoom: bytes already written show up in the
        // fresh measurement.
        if (free >= reserve)
            return;
        throw new FsError(FsResponsePayload.Code.IO_ERROR, "The server's disk is filling up: " + describe(free)
                + " is free, under the " + describe(reserve) + " Caldevik leaves so the server can keep saving its worlds, so "
                + stopped + ". " + FREE_SOME);
    }

    /** The nearest existing directory at or above {@code dir}, so a not-yet-created target can still be measured. */
    private static File existing(Path dir)
    {
        Path at = dir;
        // Walks up until a directory exists; if none does, the original path is measured anyway,
        // and a total of zero from it is treated by both checks as unmeasurable.
        while (at != null && !Files.isDirectory(at))
            at = at.getParent();
        return (at == null ? dir : at).toFile();
    }

    static String describe(long bytes)
    {
        // Units are binary with one decimal in the root locale, so 1536 bytes prints as "1.5 KB"
        // whatever the server's language.
        if (bytes < 1024L)
            return bytes + " B";
        if (bytes < MB)
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024d);
        if (bytes < GB)
            return String.format(Locale.ROOT, "%.1f MB", bytes / (double) MB);
        return String.format(Locale.ROOT, "%.1f GB", bytes / (double) GB);
    }
}
