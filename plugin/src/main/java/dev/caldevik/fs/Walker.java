/*
 * Lists directories breadth-first from a root, resolving each one through the jail, and turns
 * their entries into an FsWalkResult of found files, skipped-work summaries and oversized "bulk"
 * directories. `list` and `entryOf` read one directory and its entries' attributes, and `walk`
 * drives a queue of pending directories, filtering each entry by trash location, exclude patterns,
 * text extension and the include pattern. All walk state is local to one `walk` call, so only the
 * jail and throttle are shared between calls. The throttle's `breathe` only charges and pauses
 * when the calling thread has an open span from `Throttle.begin`.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsBulkDir;
import dev.caldevik.models.FsFoundFile;
import dev.caldevik.models.FsSkipped;
import dev.caldevik.models.FsWalkArgs;
import dev.caldevik.models.FsWalkResult;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Bounded breadth-first directory walker.
 *
 * <p>The walk stops at the deadline, the directory budget or the file limit, and reports what it skipped.
 */
public final class Walker {
    /** Stop listing a single directory past this many entries. */
    static final int MAX_DIR_ENTRIES = 50_000;

    /**
     * Every listed directory goes through this jail, and a path it rejects lists as empty instead
     * of failing the walk.
     */
    private final PathJail jail;
    private final Throttle throttle;

    public Walker(PathJail jail, Throttle throttle) {
        this.jail = jail;
        this.throttle = throttle;
    }

    /** One listed entry with the facts the walk needs about it. */
    static final class Entry {
        final String name;
        final boolean dir;
        final boolean link;
        final long size;
        final long mtime;

        Entry(String name, boolean dir, boolean link, long size, long mtime) {
            this.name = name;
            this.dir = dir;
            this.link = link;
            this.size = size;
            this.mtime = mtime;
        }
    }

    /**
     * List a directory, capped at MAX_DIR_ENTRIES and sorted by path so the result is reproducible.
     * An unresolvable or unreadable directory lists as empty.
     */
    List<Entry> list(String dir) {
        List<Entry> out = new ArrayList<>();
        Path path;
        try {
            path = jail.resolve(dir);
        } catch (FsError e) {
            return out;
        }
        // The cap is applied before sorting, so in a directory with more than MAX_DIR_ENTRIES
        // entries, which entries are kept depends on stream order, not path order.
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path child : stream) {
                children.add(child);
                if (children.size() >= MAX_DIR_ENTRIES) break;
            }
        } catch (IOException | SecurityException e) {
            return out;
        }
        Collections.sort(children);
        for (Path child : children) out.add(entryOf(child));
        return out;
    }

    /**
     * Read an entry's attributes, following links. If that fails, fall back to the link's own
     * attributes and then to zeros; such an entry is never reported as a directory.
     */
    static Entry entryOf(Path child) {
        String name = Text.fileName(child);
        // Checked apart from the attributes because `readAttributes` follows links: a link to a
        // directory gets dir = true and link = true, which lets `walk` report it but not descend
        // into it.
        boolean link = Files.isSymbolicLink(child);
        try {
            BasicFileAttributes attrs = Files.readAttributes(child, BasicFileAttributes.class);
            return new Entry(name, attrs.isDirectory(), link, attrs.size(), attrs.lastModifiedTime().toMillis());
        } catch (IOException | SecurityException e) {
            try {
                BasicFileAttributes attrs =
                        Files.readAttributes(child, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                // The no-follow attributes typically describe a dangling link, so the entry is
                // reported as a plain file.
                return new Entry(name, false, link, attrs.size(), attrs.lastModifiedTime().toMillis());
            } catch (IOException | SecurityException e2) {
                return new Entry(name, false, link, 0, 0);
            }
        }
    }

    public FsWalkResult walk(FsWalkArgs args, Deadline deadline) {
        String root = args.getRoot();
        // Patterns are compiled once per walk and used with `matches()`, so they must match the
        // whole subject string. An invalid pattern throws out of `walk`.
        Pattern includeRe = args.getInclude() != null ? Pattern.compile(args.getInclude()) : null;
        List<Pattern> excludeRes = new ArrayList<>();
        for (String source : args.getExclude()) excludeRes.add(Pattern.compile(source));
        boolean includeAbsolute = Boolean.TRUE.equals(args.getIncludeAbsolute());
        boolean anyExtension = Boolean.TRUE.equals(args.getAnyExtension());
        boolean includeDirectories = Boolean.TRUE.equals(args.getIncludeDirectories());
        Long maxDepth = args.getMaxDepth();
        Long bulkThreshold = args.getBulkThreshold();
        long limit = args.getLimit();
        long dirBudget = args.getDirBudget();
        List<String> textExts = args.getTextExtensions();

        List<FsFoundFile> files = new ArrayList<>();
        List<String> skippedNotText = new ArrayList<>();
        long notTextCount = 0;
        long dirsListed = 0;
        boolean truncated = false;
        List<FsSkipped> skipped = new ArrayList<>();
        List<FsBulkDir> bulk = new ArrayList<>();
        // Depth is counted in absolute path segments, not relative to the root. For example, with
        // root "/a" (depth 1) and maxDepth 2, child "/a/b" has depth 2, and 2 < 2 fails, so it is
        // not queued.
        int rootDepth = Text.segments(root).length;

        // Breadth-first, so the pending queue can be reported when a budget or the deadline stops the walk.
        Deque<String> queue = new ArrayDeque<>();
        // Kept in step with `queue`: every add and poll touches both deques, so the nth depth
        // belongs to the nth directory.
        Deque<Integer> depths = new ArrayDeque<>();
        queue.add(root);
        depths.add(rootDepth);

        walkLoop:
        while (!queue.isEmpty()) {
            // Checked before polling, so the reported count and examples include the directory
            // that was about to be listed.
            if (deadline.passed()) {
                skipped.add(new FsSkipped(FsSkipped.Reason.DEADLINE, (long) queue.size(), examples(queue)));
                truncated = true;
                break;
            }
            // The root counts against the budget, so a budget of 0 lists nothing and reports the
            // root as skipped.
            if (dirsListed >= dirBudget) {
                skipped.add(new FsSkipped(FsSkipped.Reason.DIR_BUDGET, (long) queue.size(), examples(queue)));
                truncated = true;
                break;
            }
            String dir = queue.poll();
            int depth = depths.poll();
            dirsListed++;
            // Give the throttle a chance to pause every eighth directory.
            if ((dirsListed & 7) == 0) throttle.breathe();
            List<Entry> entries = list(dir);

            // The root is exempt. A bulk directory's entries are neither reported nor descended
            // into. For example, with threshold 100, a directory of 101 readable files becomes one
            // FsBulkDir.
            if (bulkThreshold != null && !dir.equals(root)) {
                long readable = 0;
                for (Entry e : entries) {
                    if (!e.dir && (anyExtension || Text.looksTextual(e.name, textExts))) readable++;
                }
                if (readable > bulkThreshold) {
                    bulk.add(new FsBulkDir(dir, readable));
                    continue;
                }
            }

            for (Entry e : entries) {
                String full = Text.join(dir, e.name);
                // Trashed paths are dropped silently and are never counted as skipped.
                if (Text.isInTrash(full, args.getTrashRoot(), args.getLegacyTrashName())) continue;
                if (isExcluded(excludeRes, root, full)) continue;

                if (e.dir) {
                    // Directories reached through a link are not queued, so a link cycle cannot
                    // make the walk loop.
                    if (!e.link && (maxDepth == null || (depth + 1) < maxDepth)) {
                        queue.add(full);
                        depths.add(depth + 1);
                    }
                    if (includeDirectories
                            && (includeRe == null || includeRe.matcher(subject(includeAbsolute, root, full)).matches())) {
                        // Directories are marked by a trailing slash and reported with size 0.
                        files.add(new FsFoundFile(full + "/", 0.0, (double) e.mtime));
                    }
                    continue;
                }
                // Every non-text file is counted, but only the first five paths are kept as
                // examples.
                if (!anyExtension && !Text.looksTextual(e.name, textExts)) {
                    notTextCount++;
                    if (skippedNotText.size() < 5) skippedNotText.add(full);
                    continue;
                }
                if (includeRe != null && !includeRe.matcher(subject(includeAbsolute, root, full)).matches()) continue;
                // Checked only after all filters pass, so the example is the first matching file
                // that did not fit. The count is 1 because the walk stops here without counting
                // further.
                if (files.size() >= limit) {
                    List<String> example = new ArrayList<>();
                    example.add(full);
                    skipped.add(new FsSkipped(FsSkipped.Reason.FILE_BUDGET, 1L, example));
                    truncated = true;
                    break walkLoop;
                }
                files.add(new FsFoundFile(full, (double) e.size, (double) e.mtime));
            }
        }

        if (notTextCount > 0) {
            skipped.add(new FsSkipped(FsSkipped.Reason.NOT_TEXT, notTextCount, skippedNotText));
        }
        return new FsWalkResult(files, skipped, bulk, truncated);
    }

    /**
     * `relativeTo` returns the full path unchanged when it is not under the root.
     */
    private static String subject(boolean includeAbsolute, String root, String full) {
        return includeAbsolute ? full : Text.relativeTo(root, full);
    }

    /**
     * A pattern excludes a path if it matches either the absolute or the root-relative form, so
     * patterns can be written either way.
     */
    private static boolean isExcluded(List<Pattern> excludeRes, String root, String full) {
        if (excludeRes.isEmpty()) return false;
        String relative = Text.relativeTo(root, full);
        for (Pattern re : excludeRes) {
            if (re.matcher(full).matches() || re.matcher(relative).matches()) return true;
        }
        return false;
    }

    /**
     * Gives the first five pending directories in queue order, which is the order they would have
     * been listed.
     */
    private static List<String> examples(Deque<String> queue) {
        List<String> out = new ArrayList<>();
        for (String item : queue) {
            if (out.size() >= 5) break;
            out.add(item);
        }
        return out;
    }
}
