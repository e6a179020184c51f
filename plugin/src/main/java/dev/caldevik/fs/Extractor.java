/*
 * Extracts a zip, tar, gzipped tar or single-file gzip archive into a jailed destination,
 * enforcing an entry limit, an expanded-byte limit, a disk reserve and cancellation. extract
 * checks the archive and destination, decides between creating fresh and merging into an existing
 * folder, then hands a Run holding all per-extraction state to one per-format reader. Every reader
 * sends entry names through entryTarget and file bodies through Run.writeFile. Progress reaches
 * the consumer in batches, and any failure runs cleanUp, which removes a freshly created
 * destination or only the half-written file of a merge.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsExtractArgs;
import dev.caldevik.models.FsExtractResult;
import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsReplaced;
import dev.caldevik.models.FsResponsePayload;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Unpacks the archives this process can itself read: {@code .zip}, {@code .tar}, {@code .tar.gz}, and a plain
 * {@code .gz} (which always holds one file). Any other format is refused.
 *
 * <p>When the destination does not exist it is created, and a failure removes it again; when it already exists the
 * archive is merged in, each file landing through a temp sibling, and replaced files are moved to the recycle bin.</p>
 */
final class Extractor
{
    /** A Windows drive path ("C:\…"). */
    private static final Pattern DRIVE = Pattern.compile("^[A-Za-z]:.*");
    /** The charset used for zip entry names that are not flagged as UTF-8. */
    private static final Charset CP437 = Charset.forName("IBM437");
    /**
     * One generator serves both temp-file suffixes and recycle-bin folder suffixes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Entries per push to the client, and the most time allowed between two of them. */
    private static final int BATCH = 200;
    private static final long PROGRESS_EVERY_MS = 500L;

    /**
     * Every string path is turned into a file-system path through jail.resolve before it is
     * touched.
     */
    private final PathJail jail;
    /**
     * throttle.breathe() is called after each megabyte a file write lays down.
     */
    private final Throttle throttle;

    Extractor(PathJail jail, Throttle throttle)
    {
        this.jail = jail;
        this.throttle = throttle;
    }

    /** What one extraction needs to know besides the archive itself. */
    private final class Run
    {
        /**
         * Run is not static, so mkdirs and writeFile reach the enclosing Extractor's jail and
         * throttle; one Run lives for exactly one extract call.
         */
        final FsExtractArgs a;
        final String destination;
        final AtomicBoolean cancelled;
        final Consumer<FsProgressPayload> progress;
        /**
         * merging selects temp-file writes, overwrite handling and partial cleanup in place of
         * deleting everything on failure.
         */
        final boolean merging;

        /**
         * Holds the destination and every directory created, so mkdirs skips repeat
         * createDirectories calls for sibling files.
         */
        final Set<String> madeDirs = new HashSet<>();
        /**
         * Sorted, so the at most 20 names put in the result are the alphabetically first.
         */
        final Set<String> topLevel = new TreeSet<>();
        /**
         * Only the first 50 skip reasons are kept, so an archive with many skipped entries can't
         * grow this list without bound.
         */
        final List<String> skipped = new ArrayList<>();
        /** Paths landed in the current batch. */
        List<String> created = new ArrayList<>();
        /**
         * These three lists are replaced, not cleared, after each push, since the payload just
         * sent still refers to them.
         */
        List<FsReplaced> replaced = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        /**
         * keptTotal counts every file left alone across the run, while kept holds only the current
         * batch; bytes is the expanded total checked against the byte limit.
         */
        long keptTotal, files, directories, bytes, entries;
        /**
         * null means the share is unknown, and it is sent that way to the client.
         */
        Long percent;
        /**
         * checkedBytes and checkedFiles hold the totals at the last disk check, so checkRoom can
         * tell how much has been written since.
         */
        long lastProgress, checkedBytes, checkedFiles;
        /** The file being written right now, so a failure or cancel can remove it. */
        Path inFlight;
        /**
         * One 64 KB copy buffer is reused for every file of the run.
         */
        final byte[] buf = new byte[Streams.BUFFER];

        Run(FsExtractArgs a, String destination, boolean merging, AtomicBoolean cancelled,
                Consumer<FsProgressPayload> progress)
        {
            this.a = a;
            this.destination = destination;
            this.merging = merging;
            this.cancelled = cancelled;
            this.progress = progress;
        }

        void countEntry() throws FsError
        {
            entries++;
            // Entries are counted as they are read, so with a limit of 1,000 the 1,001st entry
            // throws after the first 1,000 have already been handled.
            if (entries > a.getMaxEntries())
            {
                throw refused("The archive holds more than " + String.format(Locale.ROOT, "%,d", a.getMaxEntries())
                        + " entries, which is past what this will unpack. Ask the user to extract it themselves.");
            }
        }

        void skip(String name, String why)
        {
            if (skipped.size() < 50)
                skipped.add(name + " (" + why + ")");
        }

        /** Records which destination entry this path belongs to (the first segment under the destination). */
        void noteTop(String target)
        {
            String rel = Text.relativeTo(destination, target);
            // Only the first slash-separated segment of the path relative to the destination is
            // recorded; an empty one, such as for the destination itself, is ignored.
            String first = rel.split("/")[0];
            if (!first.isEmpty())
                topLevel.add(first);
        }

        /** Creates a directory (and any parents), remembering the ones already made. */
        void mkdirs(String dir) throws IOException, FsError
        {
            if (madeDirs.contains(dir))
                return;
            Files.createDirectories(jail.resolve(dir));
            // Marks dir and its ancestors as made, stopping at the destination, the root, or one
            // already known; with destination "/w", making "/w/a/b" records "/w/a/b" and "/w/a".
            for (String d = dir; !d.equals(destination) && !d.equals("/") && !madeDirs.contains(d); d = parentOf(d))
                madeDirs.add(d);
        }

        /** Re-measures the disk every so often and stops the moment the reserve is gone. */
        void checkRoom(Path at) throws FsError
        {
            // A check happens once 8 MB or 500 files have accumulated since the previous one,
            // whichever comes first.
            if (bytes - checkedBytes < DiskSpace.CHECK_EVERY && files - checkedFiles < 500)
                return;
            checkedBytes = bytes;
            checkedFiles = files;
            DiskSpace.ensureStillRoom(at, merging
                    ? "the extraction was stopped part-way; the files it had already unpacked are in place"
                    : "the extraction was stopped and the half-unpacked folder was removed");
        }

        /**
         * Writes one file: through a temp file plus a rename when merging, directly when creating a fresh
         * directory (where there is nothing to protect). The source is a factory so that opening it happens here.
         */
        void writeFile(FsOps.Source open, String target) throws IOException, FsError
        {
            if (cancelled.get())
                throw refused("The extraction was cancelled.");
            // The parent is created first, so a file whose directory has no entry of its own in
            // the archive still lands.
            mkdirs(parentOf(target));
            Path t = jail.resolve(target);
            checkRoom(t.getParent());

            String replacedTo = null;
            // When creating fresh the destination did not exist, so an existing path can only be
            // an earlier entry of this archive; it is truncated and rewritten.
            if (merging && Files.exists(t))
            {
                // Without overwrite the file already present wins; it is reported as kept and
                // counts toward the emptiness check in extract.
                if (!a.getOverwrite())
                {
                    keptTotal++;
                    kept.add(Text.relativeTo(destination, target));
                    maybeProgress(false);
                    return;
                }
                // The trash location is chosen now, but nothing moves until the new bytes are
                // fully on disk.
                replacedTo = trashPathFor(target);
            }

            // When merging, land the bytes as a temp sibling first: a decompression failure or a cut-short
            // stream then never corrupts the file already there. Creating fresh, the file itself is the target.
            Path writeTo = merging
                    ? t.resolveSibling(Text.fileName(t) + FsOps.PART_MARKER + Long.toHexString(RANDOM.nextLong()))
                    : t;
            // Recorded before opening, so cleanUp can delete the partial file if the copy fails or
            // is cancelled.
            inFlight = writeTo;
            long sinceBreath = 0;
            try (InputStream in = open.open(); FileChannel out = FileChannel.open(writeTo,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
            {
                int n;
                while ((n = in.read(buf)) != -1)
                {
                    if (cancelled.get())
                        throw refused("The extraction was cancelled.");
                    bytes += n;
                    // The limit applies to expanded bytes across the whole run, not per file, so a
                    // small entry that inflates past it is stopped mid-stream.
                    if (bytes > a.getMaxBytes())
                    {
                        throw refused("The archive unpacks to more than "
                                + Math.round(a.getMaxBytes().doubleValue() / 1073741824.0) + " GB, so it was stopped. "
                                + "Ask the user to extract it themselves.");
                    }
                    ByteBuffer chunk = ByteBuffer.wrap(buf, 0, n);
                    // FileChannel.write may write fewer bytes than asked, so it loops until the
                    // chunk is drained.
                    while (chunk.hasRemaining())
                        out.write(chunk);
                    sinceBreath += n;
                    // Pause after every megabyte written, and re-check the disk while at it.
                    if (sinceBreath >= 1048576L)
                    {
                        sinceBreath = 0;
                        throttle.breathe();
                        checkRoom(t.getParent());
                    }
                }
            }
            // Cleared only after both streams close normally; an exception leaves it set for
            // cleanUp.
            inFlight = null;

            if (merging)
            {
                // The old file moves into the trash before the temp file is renamed onto its name,
                // so the old content is kept aside before its name is reused.
                if (replacedTo != null)
                {
                    Path trash = jail.resolve(replacedTo);
                    Files.createDirectories(trash.getParent());
                    Files.move(t, trash);
                    replaced.add(new FsReplaced(target, replacedTo));
                }
                Files.move(writeTo, t, StandardCopyOption.REPLACE_EXISTING);
                // Only merges report created paths; a fresh extraction sends counts only.
                created.add(target);
            }
            files++;
            noteTop(target);
            maybeProgress(false);
        }

        void maybeProgress(boolean force)
        {
            long now = System.currentTimeMillis();
            // A push is due when forced, when the three lists together hold 200 paths, or when 500
            // ms have passed since the last push.
            boolean full = created.size() + replaced.size() + kept.size() >= BATCH;
            if (!force && !full && now - lastProgress < PROGRESS_EVERY_MS)
                return;
            lastProgress = now;
            // Empty lists go out as null.
            progress.accept(new FsProgressPayload(null, files, (double) bytes, percent,
                    created.isEmpty() ? null : created, replaced.isEmpty() ? null : replaced,
                    kept.isEmpty() ? null : kept));
            created = new ArrayList<>();
            replaced = new ArrayList<>();
            kept = new ArrayList<>();
        }

        /** {@code <trashRoot>/<ms>-<6 random>/<name>}. */
        String trashPathFor(String original)
        {
            String[] parts = Text.segments(original);
            String name = parts.length > 0 ? parts[parts.length - 1] : "deleted";
            // Base 36 keeps the suffix short; cut to at most six characters it gives paths like
            // "<trashRoot>/<ms>-k3j9zq/level.dat".
            String suffix = Long.toString(Math.abs(RANDOM.nextLong()), 36);
            suffix = suffix.substring(0, Math.min(6, suffix.length()));
            return a.getTrashRoot() + "/" + System.currentTimeMillis() + "-" + suffix + "/" + name;
        }
    }

    FsExtractResult extract(FsExtractArgs a, AtomicBoolean cancelled, Consumer<FsProgressPayload> progress)
            throws FsError
    {
        String archive = a.getArchive();
        String destination = a.getDestination();

        // Neither the archive nor the destination may be in the recycle bin.
        if (Text.isInTrash(archive, a.getTrashRoot(), a.getLegacyTrashName()))
            throw refused("That archive is in the recycle bin. Restore it first.");
        if (Text.isInTrash(destination, a.getTrashRoot(), a.getLegacyTrashName()))
            throw refused("The recycle bin can't be extracted into.");

        Path archiveFile = jail.resolve(archive);
        long archiveSize;
        try
        {
            // Reading attributes fails on a missing file, which is reported as not on the server;
            // a folder is refused outright.
            BasicFileAttributes attrs = Files.readAttributes(archiveFile, BasicFileAttributes.class);
            if (attrs.isDirectory())
                throw refused(archive + " is a folder, not an archive.");
            archiveSize = attrs.size();
        }
        catch (IOException e)
        {
            throw refused(archive + " is not on this server.");
        }

        // The destination decides whether an existing folder merges the archive in or the run is creating fresh.
        Path dest = jail.resolve(destination);
        boolean merging;
        // merging must be decided before createDirectories below makes dest exist.
        if (!Files.exists(dest))
        {
            merging = false;
        }
        else if (Files.isDirectory(dest))
        {
            merging = true;
        }
        else
        {
            throw refused(destination + " is a file, so it can't be extracted into.");
        }

        Run run = new Run(a, destination, merging, cancelled, progress);
        try
        {
            // A zip's room is checked against its declared entry sizes instead; the others use the archive's size.
            if (a.getFormat() != FsExtractArgs.Format.ZIP)
                DiskSpace.ensureRoom(dest, archiveSize, "the unpacked archive");
            // Marking the destination as made stops mkdirs' ancestor walk there.
            Files.createDirectories(dest);
            run.madeDirs.add(destination);
            switch (a.getFormat())
            {
                case ZIP -> zip(run, archiveFile);
                case GZ -> gz(run, archiveFile, archiveSize);
                case TAR, TAR_GZ -> tar(run, archiveFile, archiveSize, a.getFormat() == FsExtractArgs.Format.TAR_GZ);
                default -> throw refused(archive + " isn't an archive this can open.");
            }
            // Kept files count, so merging an archive whose files all already exist, without
            // overwrite, still succeeds.
            if (run.files == 0 && run.directories == 0 && run.keptTotal == 0)
            {
                throw refused(run.skipped.isEmpty()
                        ? "The archive is empty."
                        : "Nothing in the archive was safe to extract: " + String.join(", ", run.skipped) + ".");
            }

            // The forced final push carries 100% and flushes whatever the last batch still holds.
            run.percent = 100L;
            run.maybeProgress(true);
            List<String> top = new ArrayList<>(run.topLevel);
            // The last argument tells the caller whether the destination was newly created.
            return new FsExtractResult(destination, run.files, run.directories, (double) run.bytes,
                    run.skipped, top.subList(0, Math.min(20, top.size())), !merging);
        }
        catch (IOException e)
        {
            // IOException is translated with the archive named; FsError and runtime failures,
            // cancellation included, pass through unchanged after cleanup.
            cleanUp(run, merging, dest);
            throw FsOps.fromIo(e, archive);
        }
        catch (FsError | RuntimeException e)
        {
            cleanUp(run, merging, dest);
            throw e;
        }
    }

    /** Creation leaves nothing behind; a merge leaves every whole entry it expanded. */
    private void cleanUp(Run run, boolean merging, Path dest)
    {
        try
        {
            // For a fresh extraction the in-flight file lies inside dest, so deleting the tree
            // covers it; for a merge it is the temp sibling, so the file it would replace is
            // untouched.
            if (!merging)
                deleteTree(dest);
            else if (run.inFlight != null)
                Files.deleteIfExists(run.inFlight);
        }
        catch (IOException ignored)
        {
            // best-effort: the original error is the one worth reporting
        }
    }

    private static void deleteTree(Path dir) throws IOException
    {
        if (!Files.exists(dir))
            return;
        // Files are deleted as they are visited and each directory only after its contents, which
        // is the order a non-empty tree needs.
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException
            {
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // ── Per-format readers ──────────────────────────────────────────────────────────────────────

    private void zip(Run run, Path archiveFile) throws IOException, FsError
    {
        // The raw central directory is read first for the entry count and each entry's encryption and link flags,
        // matched to the zip-file entries by position.
        ZipIndex index;
        try
        {
            // The index is read with the entry limit; a central directory that can't be read makes
            // the archive invalid.
            index = ZipIndex.read(archiveFile, run.a.getMaxEntries());
        }
        catch (IOException e)
        {
            throw refused("That file isn't a valid zip — it may be incomplete or not really a zip.");
        }
        if (index.tooMany())
        {
            // Sets the count one short so countEntry's own increment reaches index.count and fails
            // with the same message as a limit hit mid-run.
            run.entries = index.count - 1;
            run.countEntry(); // throws: fails closed before anything is opened
        }

        try (ZipFile zip = new ZipFile(archiveFile.toFile(), CP437))
        {
            // No entry is written until every filename has been judged: extraction is all-or-nothing on malice.
            long declared = 0;
            Enumeration<? extends ZipEntry> check = zip.entries();
            while (check.hasMoreElements())
            {
                ZipEntry e = check.nextElement();
                String name = e.getName().replace('\\', '/');
                // Backslashes are unified first so names like "..\x" and "C:\x" are caught; here
                // such a name aborts the whole archive, whereas entryTarget would only skip it.
                if (name.startsWith("/") || DRIVE.matcher(name).matches() || hasDotDot(name))
                {
                    throw refused("The archive contains a file named to land outside its own folder (" + name
                            + "), which is how malicious archives overwrite files, so extraction was stopped.");
                }
                // Sizes are claimed by the archive; still, an honest answer up front beats a mid-unpack "disk full".
                if (e.getSize() > 0)
                    declared += e.getSize();
            }
            // The declared total is capped at the byte limit, since anything past it would be
            // stopped mid-run anyway.
            DiskSpace.ensureRoom(jail.resolve(run.destination),
                    (long) Math.min(declared, run.a.getMaxBytes().doubleValue()), "the unpacked archive");

            int total = zip.size(), i = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                int at = i++;
                // i is already one past this entry, so with 400 entries the first shows 0% and the
                // last 100%.
                run.percent = total > 0 ? ((long) i * 100 / total) : null;
                run.countEntry();

                // The at < index.count guard keeps positional lookups inside the index when the
                // zip reader lists more entries than it.
                if (at < index.count && index.encrypted(at))
                {
                    throw refused("The archive is password-protected, which isn't supported. "
                            + "Ask the user to extract it themselves.");
                }
                String name = entry.getName();
                // The raw name goes in here; entryTarget unifies backslashes itself.
                String target = entryTarget(run.destination, name, run.a);
                if (target == null)
                {
                    run.skip(name, "outside the destination");
                    continue;
                }
                // Directory entries are recognised by their trailing slash and counted apart from
                // files.
                if (name.endsWith("/"))
                {
                    run.mkdirs(target);
                    run.directories++;
                    run.noteTop(target);
                    continue;
                }
                // Links are never materialised; the stored mode says which entries are links.
                if (at < index.count && index.link(at))
                {
                    run.skip(name, "a link");
                    continue;
                }
                try
                {
                    // The entry stream is opened lazily inside writeFile, after the cancel and
                    // overwrite checks, so a kept file is never decompressed.
                    run.writeFile(() -> zip.getInputStream(entry), target);
                }
                catch (ZipException fail)
                {
                    // A failure while decompressing one entry names that entry; the outer catch
                    // names the archive for failures opening the zip.
                    throw zipError(fail, name);
                }
            }
        }
        catch (ZipException e)
        {
            throw zipError(e, run.a.getArchive());
        }
    }

    private static FsError zipError(ZipException e, String name)
    {
        // Classification rests on the exception's message text, matched case-insensitively;
        // anything unmatched is reported as an invalid zip.
        String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        if (m.contains("encrypt"))
        {
            return refused("The archive is password-protected, which isn't supported. "
                    + "Ask the user to extract it themselves.");
        }
        if (m.contains("compression method"))
        {
            // e.g. deflate64 or bzip2 entries, which the zip-file reader can't decompress.
            return refused(name + " uses a compression method this can't read. "
                    + "Ask the user to extract it themselves.");
        }
        return refused("That file isn't a valid zip — it may be incomplete or not really a zip.");
    }

    private void gz(Run run, Path archiveFile, long archiveSize) throws IOException, FsError
    {
        // The archive's own name minus its suffix becomes the single output, so "/w/log.txt.gz"
        // extracted into "/w" yields "/w/log.txt".
        String target = entryTarget(run.destination, archiveStem(run.a.getArchive()), run.a);
        if (target == null)
            throw refused("Couldn't work out a name for the decompressed file.");
        // Counted as one entry so the entry limit and the emptiness check treat it like other
        // formats.
        run.countEntry();
        CountingStream raw = new CountingStream(Files.newInputStream(archiveFile));
        try
        {
            // The gzip stream is built inside writeFile, so a corrupt header surfaces as a write
            // failure and goes through the same cleanup.
            run.writeFile(() -> new GZIPInputStream(raw, Streams.BUFFER), target);
        }
        finally
        {
            // The raw stream is closed here whether or not writeFile got as far as opening the
            // gzip stream over it.
            raw.close();
        }
    }

    private void tar(Run run, Path archiveFile, long archiveSize, boolean gzipped) throws IOException, FsError
    {
        // The compressed input is counted so the percentage meter can move during one big entry, whose byte count
        // only exists after expansion.
        try (CountingStream raw = new CountingStream(Files.newInputStream(archiveFile));
                InputStream in = gzipped ? new GZIPInputStream(raw, Streams.BUFFER) : raw)
        {
            TarReader reader = new TarReader(in);
            TarReader.Entry entry;
            while ((entry = reader.next()) != null)
            {
                run.countEntry();
                // The share of compressed input consumed, capped at 99 so only the final forced
                // push shows 100; 30 MB read of a 120 MB archive shows 25.
                run.percent = archiveSize > 0 ? Math.min(99, raw.count * 100 / archiveSize) : null;
                String target = entryTarget(run.destination, entry.name, run.a);
                if (target == null)
                {
                    run.skip(entry.name, "outside the destination");
                    continue;
                }
                // Entry types arrive as strings; only directory, file and contiguous-file entries
                // produce anything on disk.
                if (entry.type.equals("directory"))
                {
                    run.mkdirs(target);
                    run.directories++;
                    run.noteTop(target);
                    continue;
                }
                if (!entry.type.equals("file") && !entry.type.equals("contiguous-file"))
                {
                    // Links and other special entries are skipped, never materialised.
                    String why = (entry.type.equals("symlink") || entry.type.equals("link")) ? "a link" : "a " + entry.type;
                    run.skip(entry.name, why);
                    continue;
                }
                // This entry's data stream is taken before the lambda, which only hands it back to
                // writeFile.
                final InputStream data = reader.data();
                run.writeFile(() -> data, target);
            }
        }
    }

    /** Counts the bytes read through it, for the compressed-input progress meter. */
    private static final class CountingStream extends FilterInputStream
    {
        /**
         * Total bytes pulled from the underlying stream, skipped ones included.
         */
        long count;

        CountingStream(InputStream in)
        {
            super(in);
        }

        @Override
        public int read() throws IOException
        {
            int b = super.read();
            if (b >= 0)
                count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            int n = super.read(b, off, len);
            if (n > 0)
                count += n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException
        {
            // Skipped bytes count too, since they are input consumed even though never returned.
            long s = super.skip(n);
            if (s > 0)
                count += s;
            return s;
        }
    }

    // ── Shared pieces ───────────────────────────────────────────────────────────────────────────

    /**
     * The path an archive entry lands at, or {@code null} when it must be skipped: its name is absolute, a drive
     * path, has a {@code ..} segment or no segments at all, or it would land in the recycle bin.
     */
    static String entryTarget(String destination, String entryName, FsExtractArgs a)
    {
        String unified = entryName.replace('\\', '/');
        if (unified.startsWith("/") || DRIVE.matcher(unified).matches())
            return null;

        // Empty and "." segments are dropped, so "a//./b" becomes a and b; any ".." rejects the
        // entry instead of being resolved.
        List<String> parts = new ArrayList<>();
        for (String part : unified.split("/"))
        {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals(".."))
                return null;
            parts.add(part);
        }
        if (parts.isEmpty())
            return null;

        // Trailing slashes are trimmed and "/" becomes empty, so "/w/" plus "a/b" gives "/w/a/b"
        // and "/" plus "a" gives "/a".
        String target = destination.equals("/") ? "" : destination.replaceAll("/+$", "");
        for (String part : parts)
            target += "/" + part;
        // The recycle-bin test runs on the final path, so an entry that would land inside the bin
        // is skipped even when the destination itself is outside it.
        if (Text.isInTrash(target, a.getTrashRoot(), a.getLegacyTrashName()))
            return null;
        return target;
    }

    private static boolean hasDotDot(String name)
    {
        // Splits only on '/', so the caller unifies backslashes first.
        for (String part : name.split("/"))
        {
            if (part.equals(".."))
                return true;
        }
        return false;
    }

    /** A bare {@code .gz}'s output name: the archive's name with its compression suffix stripped. */
    static String archiveStem(String path)
    {
        String[] parts = Text.segments(path);
        String base = parts.length > 0 ? parts[parts.length - 1] : "";
        // Matching ignores case and strips one suffix, so "Backup.TGZ" becomes "Backup" and a name
        // that is only ".gz" falls back to "extracted".
        String stem = base.replaceAll("(?i)\\.(tar\\.gz|tgz|tar|zip|gz)$", "");
        return stem.isEmpty() ? "extracted" : stem;
    }

    private static String parentOf(String path)
    {
        int slash = path.lastIndexOf('/');
        // "/a/b" gives "/a", "/a" gives "/", and a name without any slash also gives "/".
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    static FsError refused(String message)
    {
        // Every refusal shares the IO_ERROR code; only the message tells the cases apart.
        return new FsError(FsResponsePayload.Code.IO_ERROR, message);
    }
}
