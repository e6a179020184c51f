/*
 * Searches files under the jailed folder for a regular expression and reports matching lines with
 * context, per-file hit counts and why the search stopped. grep first checks whether the root
 * names a single file, compiles the pattern, and otherwise gets its file list from the walker. It
 * then feeds files one by one to a Search, charging each against the file and byte budgets and the
 * deadline. Search reads each file line by line, or matches the whole text first in multiline
 * mode. It groups matches with their before and after context into blocks, and emits them into one
 * output list capped in bytes.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsBulkDir;
import dev.caldevik.models.FsFileHits;
import dev.caldevik.models.FsFoundFile;
import dev.caldevik.models.FsGrepArgs;
import dev.caldevik.models.FsGrepResult;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.models.FsSkipped;
import dev.caldevik.models.FsWalkResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Walks, then greps the files found, line by line, under budgets and deadlines.
 */
public final class Grep {

    /** Characters of a line kept and matched against; the rest only counts toward its length. */
    static final int MATCH_CHARS = 1_000_000;
    /** Largest plain file that {@code multiline} reads as one buffer; larger ones are skipped. */
    static final long MULTILINE_MAX_BYTES = 4 * 1024 * 1024;
    /** Most bytes a {@code .gz} file may inflate to. */
    static final long GZIP_MAX_BYTES = 64 * 1024 * 1024;

    private final PathJail jail;
    private final Walker walker;
    /**
     * Called after every file and every 4096 lines within a file, so long searches yield
     * regularly.
     */
    private final Throttle throttle;

    public Grep(PathJail jail, Walker walker, Throttle throttle) {
        this.jail = jail;
        this.walker = walker;
        this.throttle = throttle;
    }

    public FsGrepResult grep(FsGrepArgs a) throws FsError {
        // Started before the walk, so time spent walking also counts against the grep deadline.
        Deadline deadline = Deadline.in(a.getDeadlineMs());

        // `walk.root` may name a single file.
        FsFoundFile single = null;
        String root = a.getWalk().getRoot();
        try {
            Path target = jail.resolve(root);
            // No NOFOLLOW_LINKS option is passed, so a link to a file is read as that file.
            BasicFileAttributes attrs = Files.readAttributes(target, BasicFileAttributes.class);
            if (!attrs.isDirectory()) {
                single = new FsFoundFile(root, (double) attrs.size(), (double) attrs.lastModifiedTime().toMillis());
            }
        } catch (IOException | SecurityException ignored) {
            // A missing/denied root is a directory walk's problem: walker.walk names it accurately.
        }

        Pattern regex = compile(a);   // surfaces INVALID_PATTERN before any file is walked or read

        List<FsFoundFile> files;
        List<FsBulkDir> bulk;
        boolean walkTruncated = false;
        FsGrepResult.WalkStoppedBy walkStoppedBy = null;

        if (single != null) {
            files = Collections.singletonList(single);
            bulk = new ArrayList<>();
        } else {
            // The walk is limited by its own deadlineMs from the walk arguments, independently of
            // the grep deadline above.
            FsWalkResult walked = walker.walk(a.getWalk(), Deadline.in(a.getWalk().getDeadlineMs()));
            files = walked.getFiles();
            bulk = walked.getBulk();
            walkTruncated = Boolean.TRUE.equals(walked.getTruncated());
            if (walkTruncated) {
                // A truncated walk is put down to the clock if any skipped entry gives DEADLINE as
                // its reason, and to its budget otherwise.
                boolean byClock = false;
                for (FsSkipped s : walked.getSkipped()) {
                    if (s.getReason() == FsSkipped.Reason.DEADLINE) byClock = true;
                }
                walkStoppedBy = byClock ? FsGrepResult.WalkStoppedBy.DEADLINE : FsGrepResult.WalkStoppedBy.BUDGET;
            }
        }

        Search search = new Search(a, regex, deadline);
        // With exactly one file the budgets are not checked, so a lone 5000-byte file is still
        // read under a 1000-byte byteBudget.
        boolean singleTarget = files.size() == 1;

        int stoppedAt = -1;
        FsGrepResult.StoppedBy stoppedBy = null;
        for (int i = 0; i < files.size(); i++) {
            FsFoundFile file = files.get(i);
            long size = file.getSize().longValue();
            // Each file is charged its listed size, not the bytes actually read. With byteBudget
            // 10, bytesRead 6 and a next file of 5, the sum 11 exceeds 10 and the search stops
            // before that file.
            if (!singleTarget && (search.bytesRead + size > a.getByteBudget() || search.filesRead >= a.getFileBudget())) {
                stoppedAt = i;
                stoppedBy = FsGrepResult.StoppedBy.BUDGET;
                break;
            }
            // Checked after the budgets, so when both are exhausted the stop is reported as
            // BUDGET.
            if (deadline.passed()) {
                stoppedAt = i;
                stoppedBy = FsGrepResult.StoppedBy.DEADLINE;
                break;
            }
            // Counted before reading, so a file that fails with an error below still uses up
            // budget.
            search.filesRead++;
            search.bytesRead += size;
            try {
                search.file(file.getPath(), size);
            } catch (Deadline.Expired e) {
                // The interrupted file is uncharged again and, because stoppedAt is i, is reported
                // among the unread files.
                search.filesRead--;
                search.bytesRead -= size;
                stoppedAt = i;
                stoppedBy = FsGrepResult.StoppedBy.DEADLINE;
                break;
            } catch (IOException | FsError | StackOverflowError | SecurityException ignored) {
                // One unreadable file must not sink the whole search.
            }
            throttle.breathe();
        }

        List<FsFoundFile> unreadLargest = new ArrayList<>();
        long unreadCount = 0;
        if (stoppedAt >= 0) {
            // Everything from the stopping index on is unread; a copy is sorted largest first and
            // at most three entries are kept.
            List<FsFoundFile> unread = new ArrayList<>(files.subList(stoppedAt, files.size()));
            unreadCount = unread.size();
            unread.sort((x, y) -> Double.compare(y.getSize(), x.getSize()));
            unreadLargest = new ArrayList<>(unread.subList(0, Math.min(3, unread.size())));
        }

        List<FsFileHits> hits = new ArrayList<>();
        long total = 0;
        // fileHits is a LinkedHashMap, so files appear in the order of their first hit.
        for (Map.Entry<String, Long> entry : search.fileHits.entrySet()) {
            hits.add(new FsFileHits(entry.getKey(), entry.getValue()));
            total += entry.getValue();
        }

        return new FsGrepResult(
            search.out,
            hits,
            total,
            search.filesRead,
            (double) search.bytesRead,
            unreadCount,
            unreadLargest,
            stoppedBy,
            walkTruncated,
            walkStoppedBy,
            bulk,
            search.outputTruncated
        );
    }

    static Pattern compile(FsGrepArgs a) throws FsError {
        // UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
        int flags = Boolean.TRUE.equals(a.getCaseInsensitive()) ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        try {
            return Pattern.compile(a.getPattern(), flags);
        } catch (PatternSyntaxException e) {
            throw new FsError(
                FsResponsePayload.Code.INVALID_PATTERN,
                "Not a valid regular expression on this server: " + a.getPattern()
                    + " (" + e.getDescription() + "). To search for it literally, escape the special characters."
            );
        }
    }

    private final class Search {
        final FsGrepArgs a;
        final Pattern regex;
        final Deadline deadline;

        final boolean content;
        final boolean strip;
        final int before, after;
        /**
         * skip counts matches across all files before output begins. matchLimit is compared with
         * the number of output lines, pending context included, by virtualLength.
         */
        final long skip, matchLimit;
        final int maxLineChars;
        final long maxOutputBytes;

        final List<String> out = new ArrayList<>();
        final Map<String, Long> fileHits = new LinkedHashMap<>();
        /**
         * Shared by all files, so skip applies to the whole search rather than per file.
         */
        long totalSeen;
        long filesRead;
        long bytesRead;
        long outputBytes;
        boolean outputTruncated;

        Search(FsGrepArgs a, Pattern regex, Deadline deadline) {
            this.a = a;
            this.regex = regex;
            this.deadline = deadline;
            this.content = a.getOutputMode() == FsGrepArgs.OutputMode.CONTENT;
            this.strip = Boolean.TRUE.equals(a.getStripColors());
            this.before = a.getBefore().intValue();
            this.after = a.getAfter().intValue();
            this.skip = a.getSkip();
            this.matchLimit = a.getMatchLimit();
            this.maxLineChars = a.getMaxLineChars().intValue();
            this.maxOutputBytes = a.getMaxOutputBytes();
        }

        /**
         * In multiline mode a file is opened twice: once to find the lines matches touch, then
         * again to render them. A file over the cap returns here having already been charged by
         * the caller.
         */
        void file(String path, long size) throws IOException, FsError {
            // Multiline mode matches the whole file first; an oversized one is skipped.
            BitSet multilineHits = null;
            if (Boolean.TRUE.equals(a.getMultiline())) {
                multilineHits = multilineHits(path, size);
                if (multilineHits == null) return;   // over the cap: skipped
            }
            try (InputStream raw = open(jail.resolve(path), path);
                 LineReader lines = new LineReader(raw, MATCH_CHARS)) {
                scan(path, lines, multilineHits);
            }
        }

        /** The file's stream, or the bounded gunzip stream of a {@code .gz} file. */
        private InputStream open(Path file, String path) throws IOException {
            InputStream raw = Files.newInputStream(file);
            if (!Text.isGzip(path)) {
                return raw;
            }
            try {
                // If the gunzip wrapper cannot be built, the caller never receives raw, so it is
                // closed here before rethrowing.
                return Streams.gunzip(raw, GZIP_MAX_BYTES);
            } catch (IOException | RuntimeException failure) {
                raw.close();
                throw failure;
            }
        }

        /** Line numbers touched by a match over the whole text, or null when the file is over the cap. */
        private BitSet multilineHits(String path, long size) throws IOException, FsError {
            // Only plain files are checked by size, since a .gz file's size does not bound its
            // inflated text. readUtf8 enforces the same limit on the decoded bytes, and its null
            // result is treated as over the cap.
            if (!Text.isGzip(path) && size > MULTILINE_MAX_BYTES) {
                return null;
            }
            String text;
            try (InputStream in = open(jail.resolve(path), path)) {
                text = Streams.readUtf8(in, MULTILINE_MAX_BYTES);
            }
            if (text == null) return null;
            if (strip) text = Text.stripColorCodes(text);
            BitSet hits = new BitSet();
            Matcher m = regex.matcher(deadline.guard(text));
            while (m.find()) {
                // The zero-based line of the match start is the number of newlines before it. In
                // "a\nbc\nd", a match of "bc\n" spans 2 to 5; startLine is 1, and counting over 2
                // to 4 adds nothing, so only bit 1 is set. For an empty match, Math.max keeps the
                // range empty.
                int startLine = countNewlines(text, 0, m.start());
                // Counted up to the match's last character, so a match ending in a newline does
                // not mark the line after it.
                int endLine = startLine + countNewlines(text, m.start(), Math.max(m.start(), m.end() - 1));
                hits.set(startLine, endLine + 1);
            }
            return hits;
        }

        /** A match's rendered lines, waiting for {@code remaining} lines of trailing context. */
        private final class Block {
            final List<String> lines = new ArrayList<>();
            int remaining;
        }

        /** One pass per file over bounded buffers. */
        private void scan(String path, LineReader lines, BitSet multilineHits) throws IOException {
            // ring holds the clipped text of up to `before` preceding lines. open holds blocks
            // still owed trailing context, oldest first.
            Deque<String> ring = new ArrayDeque<>();
            Deque<Block> open = new ArrayDeque<>();
            int n = -1;
            while (lines.next()) {
                n++;
                if ((n & 0x3FF) == 0 && deadline.passed()) throw new Deadline.Expired();
                if ((n & 0xFFF) == 0xFFF) throttle.breathe();

                // A finished rendered line may feed several blocks' trailing context.
                if (!open.isEmpty()) {
                    String ctx = null;
                    for (Block b : open) {
                        if (b.remaining > 0) {
                            // Built at most once per line and shared; context lines use "path-N-"
                            // where match lines use "path:N:".
                            if (ctx == null) ctx = path + "-" + (n + 1) + "- " + clip(lines);
                            b.lines.add(ctx);
                            b.remaining--;
                        }
                    }
                    flushFinished(open);
                }

                boolean matched;
                if (multilineHits != null) {
                    matched = multilineHits.get(n);
                } else {
                    CharSequence subject = strip ? Text.stripColorCodes(lines.chars()) : lines.chars();
                    matched = regex.matcher(deadline.guard(subject)).find();
                }
                if (matched) {
                    long hitNumber = totalSeen++;
                    fileHits.merge(path, 1L, Long::sum);
                    // Skipped matches and matches beyond the limit still count in fileHits and
                    // totalSeen.
                    if (content && hitNumber >= skip && virtualLength(open) < matchLimit) {
                        Block block = new Block();
                        int number = n - ring.size();
                        for (String earlier : ring) {
                            block.lines.add(path + "-" + (++number) + "- " + earlier);
                        }
                        block.lines.add(path + ":" + (n + 1) + ": " + clip(lines));
                        // With after 0 the block is finished at once and the flush below emits it.
                        block.remaining = after;
                        open.add(block);
                        flushFinished(open);
                    }
                }
                // Added after the match test, so the ring holds only lines before the next line.
                if (before > 0 && content) {
                    ring.addLast(clip(lines));
                    if (ring.size() > before) ring.removeFirst();
                }
            }
            // A trailing block flushes with whatever context it gathered before the end.
            for (Block b : open) emit(b);
            open.clear();
        }

        /** Lines the output would hold if every open block completed. */
        private long virtualLength(Deque<Block> open) {
            // For example, 5 emitted lines plus one block of 3 lines still owed 2 gives 10.
            long n = out.size();
            for (Block b : open) n += b.lines.size() + b.remaining;
            return n;
        }

        /** Emit the oldest blocks that have completed: output order is match order. */
        private void flushFinished(Deque<Block> open) {
            // Only the head is checked, so a finished block waits behind an unfinished earlier one
            // and output keeps match order.
            while (!open.isEmpty() && open.peekFirst().remaining == 0) {
                emit(open.pollFirst());
            }
        }

        private void emit(Block b) {
            for (String line : b.lines) {
                // Once the cap is hit, every later line is dropped, even a shorter one that would
                // fit.
                if (outputTruncated) return;
                // One extra byte per line accounts for its newline. Under a cap of 10, a 9-byte
                // line fits exactly and fills it.
                long bytes = Text.utf8Length(line) + 1;
                if (outputBytes + bytes > maxOutputBytes) {
                    outputTruncated = true;
                    return;
                }
                outputBytes += bytes;
                out.add(line);
            }
        }

        /** The current line, clipped with its true length noted. */
        private String clip(LineReader lines) {
            return Text.clipLine(lines.chars(), lines.length(), maxLineChars);
        }
    }

    /**
     * Counts '\n' in the half-open range from `from` up to `to`, which gives the zero-based line
     * indices used by the multiline BitSet.
     */
    static int countNewlines(CharSequence text, int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }
}
