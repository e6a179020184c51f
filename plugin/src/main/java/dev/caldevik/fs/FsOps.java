/*
 * Carries out filesystem operations inside a jail. Every public path-taking method first maps its
 * caller-relative path through PathJail.resolve, then stats, lists, reads, writes, renames,
 * deletes or creates directories, and turns any IOException into an FsError through fromIo. Reads
 * are bounded by entry counts, line windows and byte budgets, and long loops call Throttle.breathe
 * periodically. A write streams its payload into a uniquely named staging file beside the target,
 * verifies length and SHA-256, then renames it over the target. Staging names carry PART_MARKER so
 * sweepParts can later remove stale ones older than an hour.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The filesystem operations. This class owns the jail resolution, the safe
 * write, and the bounded reads. Nothing here touches the network.
 *
 * <p>Long scans breathe through {@link Throttle}.
 */
public final class FsOps {

    /** Marker embedded in staging temp files; the sweep removes strays that carry it. */
    public static final String PART_MARKER = ".caldevik-part-";

    /** Reading files line-by-line past this size is refused; grep them instead. */
    static final long MAX_LINE_SCAN_BYTES = 1L << 30;

    /** Decompressed-output ceiling for gzip line reads. */
    static final long MAX_GZIP_LINES_BYTES = 256L << 20;

    /** Upper bound on how many directory entries a listing reads. */
    static final int MAX_LIST_ENTRIES = 50_000;

    /**
     * Supplies the random suffix of staging file names and is shared by every instance and every
     * write.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Every public path-taking method maps its path through this jail before use; it is set once
     * in the constructor.
     */
    private final PathJail jail;
    /**
     * Consulted periodically from long loops (line reads, streamed writes, recursive deletes) to
     * pace them.
     */
    private final Throttle throttle;

    public FsOps(PathJail jail, Throttle throttle) {
        this.jail = jail;
        this.throttle = throttle;
    }

    /**
     * Gives callers the same jail this class resolves with; readSmall and regularFileSize take a
     * Path and do no resolving themselves.
     */
    public PathJail jail() {
        return jail;
    }

    // ----------------------------------------------------------------------
    // Reads
    // ----------------------------------------------------------------------

    public dev.caldevik.models.FsStatResult stat(String path) throws FsError {
        Path p = jail.resolve(path);
        try {
            // readAttributes follows symbolic links, so a link reports its target's type, size and
            // time, and anything that is not a directory is reported as F.
            BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
            return new dev.caldevik.models.FsStatResult(
                    true,
                    a.isDirectory() ? dev.caldevik.models.FsStatResult.Type.D : dev.caldevik.models.FsStatResult.Type.F,
                    (double) a.size(),
                    (double) a.lastModifiedTime().toMillis());
        } catch (NoSuchFileException e) {
            // A missing path is an answer, not an error: exists is false and both numbers are
            // zero.
            return new dev.caldevik.models.FsStatResult(false, null, 0d, 0d);
        } catch (IOException e) {
            throw fromIo(e, path);
        }
    }

    /**
     * One page of a directory listing, bounded both in entry count and in
     * approximate payload size. {@code nextCursor} is the offset to resume at,
     * present exactly when stopping before the end of the directory.
     */
    public dev.caldevik.models.FsListResult list(String path, int cursor, int maxEntries, long maxBytes)
            throws FsError {
        Path dir = jail.resolve(path);
        List<Path> children = new ArrayList<>();
        // newDirectoryStream throws NotDirectoryException when dir is a file, which becomes the
        // not-a-directory error below.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path c : stream) {
                children.add(c);
                // Stop at the ceiling so a pathologically large directory is
                // never materialised in memory.
                if (children.size() >= MAX_LIST_ENTRIES) {
                    break;
                }
            }
        } catch (NotDirectoryException e) {
            throw FsError.notDirectory(path);
        } catch (IOException e) {
            throw fromIo(e, path);
        }
        // Sorting happens after the cap, so with more than MAX_LIST_ENTRIES children only the
        // first 50,000 the stream yielded are ordered and paged, and the reported total is at most
        // 50,000.
        Collections.sort(children);

        List<dev.caldevik.models.FsEntry> entries = new ArrayList<>();
        long bytes = 0;
        // A negative cursor is treated as 0; a cursor at or past the end yields an empty page with
        // no nextCursor.
        int i = Math.max(0, cursor);
        for (; i < children.size(); i++) {
            // Example: 5 children, cursor 0 and maxEntries 2 give entries 0 and 1 and stop with i
            // = 2, so nextCursor is 2 and the total is 5.
            if (entries.size() >= maxEntries) {
                break;
            }
            Walker.Entry e = Walker.entryOf(children.get(i));
            // ~80 bytes of framing per entry plus the name.
            long cost = 80 + Text.utf8Length(e.name);
            // The first entry of a page is always taken, even if it alone exceeds maxBytes, so
            // every call makes progress and paging cannot stall.
            if (!entries.isEmpty() && bytes + cost > maxBytes) {
                break;
            }
            bytes += cost;
            entries.add(new dev.caldevik.models.FsEntry(e.name, e.dir ? dev.caldevik.models.FsEntry.Type.D : dev.caldevik.models.FsEntry.Type.F, (double) e.size, (double) e.mtime));
        }
        // i is the index of the first child not returned; null means the end of the (capped)
        // listing was reached.
        Long next = i < children.size() ? (long) i : null;
        return new dev.caldevik.models.FsListResult(entries, next, (long) children.size());
    }

    /**
     * Read a window of lines. {@code start} is 1-based and {@code limit} is the
     * line count; the window closes early once {@code maxBytes} of payload has
     * accumulated, which the returned {@code cut} flag reports.
     */
    public dev.caldevik.models.FsReadLinesResult readLines(String path, long start, long limit,
            int maxLineChars, long maxBytes, boolean gz) throws FsError {
        Path file = jail.resolve(path);
        long size = regularFileSize(file, path);
        // Gzip input skips this check because its compressed size says little about its lines; the
        // decompressed cap bounds it instead. Example: a 1.5 GiB file gives size >> 20 = 1536 MB
        // in the message.
        if (!gz && size > MAX_LINE_SCAN_BYTES) {
            throw Streams.tooLarge(path + " is " + (size >> 20)
                    + " MB — too large to read by lines. Use grep to find what you need in it.");
        }

        long first = Math.max(1, start) - 1;        // zero-based, inclusive
        long past = first + Math.max(1, limit);     // zero-based, exclusive
        List<String> lines = new ArrayList<>();
        long bytes = 0;
        boolean cut = false;
        long n = 0;
        // The resources close in reverse order, and when gz is set the line reader is built on the
        // decompressing stream rather than the raw one.
        try (InputStream raw = Files.newInputStream(file);
                InputStream in = gz ? Streams.gunzip(raw, MAX_GZIP_LINES_BYTES) : raw;
                LineReader lr = new LineReader(in, maxLineChars)) {
            // The whole file is read even after the window is filled, so n ends as the total line
            // count returned to the caller.
            while (lr.next()) {
                if (n >= first && n < past && !cut) {
                    String text = Text.clipLine(lr.chars(), lr.length(), maxLineChars);
                    // Each line costs its UTF-8 length plus 8 bytes of framing; as in list, the
                    // first line is always admitted whatever its size.
                    long cost = Text.utf8Length(text) + 8;
                    if (!lines.isEmpty() && bytes + cost > maxBytes) {
                        cut = true;     // keep counting lines cheaply for the total
                    } else {
                        bytes += cost;
                        lines.add(text);
                    }
                }
                n++;
                // 0xFFF masks the low 12 bits, so the throttle is consulted once every 4,096
                // lines.
                if ((n & 0xFFF) == 0) {
                    throttle.breathe();
                }
            }
        } catch (Streams.TooLarge e) {
            // Reached when decompression passes MAX_GZIP_LINES_BYTES; the message names that cap,
            // 256 MB.
            throw Streams.tooLarge(path + " decompresses to more than " + (MAX_GZIP_LINES_BYTES >> 20)
                    + " MB. Use grep to find what you need in it.");
        } catch (IOException e) {
            throw fromIo(e, path);
        }
        // first + 1 reports the 1-based start actually used after clamping.
        return new dev.caldevik.models.FsReadLinesResult(lines, n, first + 1, cut);
    }

    /**
     * Read a whole small file, refusing one that grows beyond {@code maxBytes}
     * while it is read.
     */
    public byte[] readSmall(Path file, String path, long maxBytes) throws FsError {
        // file is used as given, without jail resolution; path serves only to name the file in
        // messages.
        try (InputStream in = Files.newInputStream(file)) {
            byte[] bytes = Streams.readAll(in, maxBytes);
            // A null from Streams.readAll is treated as the content having exceeded maxBytes.
            if (bytes == null) {
                throw Streams.tooLarge(path + " grew past " + maxBytes + " bytes while it was read.");
            }
            return bytes;
        } catch (IOException e) {
            throw fromIo(e, path);
        }
    }

    /** Size of a regular file, refusing a directory. */
    public long regularFileSize(Path file, String path) throws FsError {
        try {
            BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
            // Only directories are refused; any other kind of entry yields its reported size, and
            // links are followed.
            if (a.isDirectory()) {
                throw FsError.isDirectory(path);
            }
            return a.size();
        } catch (IOException e) {
            throw fromIo(e, path);
        }
    }

    // ----------------------------------------------------------------------
    // Write
    // ----------------------------------------------------------------------

    /** The outcome of a write. */
    public static final class Written {
        /**
         * True when the target did not exist before this write.
         */
        public final boolean created;
        /**
         * True when the existing content already had the expected digest and nothing was streamed
         * or written.
         */
        public final boolean unchanged;
        /**
         * Bytes streamed for a real write, or the current file size for an unchanged one.
         */
        public final long bytes;
        /**
         * Hex SHA-256 of the content now at the target, whether freshly written or already
         * present.
         */
        public final String sha256;

        Written(boolean created, boolean unchanged, long bytes, String sha256) {
            this.created = created;
            this.unchanged = unchanged;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /** How a write obtains its bytes. The caller frames the stream; this class persists it. */
    public interface Source {
        /**
         * Called at most once per write, inside a try-with-resources, so write closes the returned
         * stream whether or not it succeeds.
         */
        InputStream open() throws IOException;
    }

    /**
     * Persist a payload over {@code rel}, enforcing the preconditions and
     * digests, through a temp file next to the target and a final rename.
     *
     * @param rel           target, relative to the jail
     * @param source        where the payload comes from
     * @param declaredBytes the announced size, or negative when unknown
     * @param digest        the expected SHA-256 of the payload, or {@code null}
     * @param ifMatch       the SHA-256 the existing file must have, or {@code null}
     * @param ifAbsent      the target must not exist
     * @param mkdirs        create missing parent directories
     * @param cancelled     checked between blocks so a cancel stops the write
     */
    public Written write(String rel, Source source, long declaredBytes, String digest,
            String ifMatch, boolean ifAbsent, boolean mkdirs, AtomicBoolean cancelled) throws FsError {
        // FsError is not an IOException, so the precondition failures thrown inside this try pass
        // straight through the catch at the end instead of being rewritten by fromIo.
        Path target = jail.resolve(rel);
        try {
            // A symlink target is written through: the link itself is never
            // replaced, and the preconditions are judged on the real target.
            if (Files.isSymbolicLink(target) && Files.exists(target)) {
                target = target.toRealPath();
            }
            boolean exists = Files.exists(target);
            // A directory target is refused before any digest is computed or any stream is opened.
            if (exists && Files.isDirectory(target)) {
                throw FsError.isDirectory(rel);
            }

            // Compute the existing content's digest only when something will
            // compare against it.
            String existing = null;
            if (exists && (digest != null || ifMatch != null)) {
                existing = Streams.sha256Of(target);
            }

            // Idempotency runs before the claims: a retry of a landed write
            // must succeed even though its ifMatch no longer holds.
            if (exists && digest != null && digest.equals(existing)) {
                // Example: a retry carrying digest D against a file whose content already hashes
                // to D returns created false and unchanged true without opening the source.
                return new Written(false, true, Files.size(target), existing);
            }

            // These claim checks run only after idempotency, so they judge only writes that would
            // actually change the file.
            if (ifAbsent && exists) {
                throw new FsError(FsResponsePayload.Code.CONFLICT,
                        rel + " was created by something else since it was checked. "
                                + "Read it, then try again.");
            }
            if (ifMatch != null) {
                if (!exists) {
                    throw new FsError(FsResponsePayload.Code.CONFLICT,
                            rel + " was deleted since it was read. Read it again, then try again.");
                }
                if (!ifMatch.equals(existing)) {
                    throw new FsError(FsResponsePayload.Code.CONFLICT,
                            rel + " changed since it was read. Read it again, then try again.");
                }
            }

            Path parent = target.getParent();
            // Space is checked up front only when the size is known; an unknown size relies on the
            // periodic checks during the copy.
            if (declaredBytes >= 0) {
                DiskSpace.ensureRoom(parent, declaredBytes, rel);
            }
            // Parent handling comes after every claim check, so a rejected write creates no
            // directories; the missing-parent error names the parent in POSIX form rather than
            // rel.
            if (parent != null && !Files.isDirectory(parent)) {
                if (!mkdirs) {
                    throw FsError.notFound(jail.toPosix(parent));
                }
                Files.createDirectories(parent);
            }

            // Write next to the target so the rename cannot cross filesystems.
            Path temp = parent.resolve(Text.fileName(target) + PART_MARKER
                    + Long.toHexString(RANDOM.nextLong()));
            try {
                MessageDigest hasher = Streams.sha256();
                long written = 0;
                long sinceRoomCheck = 0;
                long sinceBreath = 0;
                // The payload is copied in 64 KiB blocks.
                byte[] buf = new byte[Streams.BUFFER];
                try (InputStream in = source.open();
                        FileChannel out = FileChannel.open(temp,
                                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Cancellation is checked after each block is read and before it is
                        // written, so a cancelled write leaves only the staging file, which the
                        // finally removes.
                        if (cancelled != null && cancelled.get()) {
                            throw new FsError(FsResponsePayload.Code.IO_ERROR, "The transfer was cancelled.");
                        }
                        written += n;
                        // The block that overshoots is rejected before any of it reaches the
                        // staging file.
                        if (declaredBytes >= 0 && written > declaredBytes) {
                            // More arrived than was announced — surface it as
                            // an error rather than silently truncating.
                            throw new FsError(FsResponsePayload.Code.IO_ERROR,
                                    "More arrived for " + rel + " than was announced; nothing was written.");
                        }
                        ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
                        // FileChannel.write may write fewer bytes than remain, so it is repeated
                        // until the whole block is out.
                        while (bb.hasRemaining()) {
                            out.write(bb);
                        }
                        hasher.update(buf, 0, n);
                        sinceBreath += n;
                        // The throttle is consulted after every 1 MiB streamed; the counter resets
                        // to 0, dropping any overshoot.
                        if (sinceBreath >= (1 << 20)) {
                            sinceBreath = 0;
                            throttle.breathe();
                        }
                        sinceRoomCheck += n;
                        // Free space is rechecked every 8 MiB, which also covers writes whose size
                        // was never declared.
                        if (sinceRoomCheck >= DiskSpace.CHECK_EVERY) {
                            sinceRoomCheck = 0;
                            DiskSpace.ensureStillRoom(parent,
                                    "the write to " + rel + " was stopped and nothing was written");
                        }
                    }
                    // force(true) pushes content and metadata to storage before the rename can
                    // make them visible.
                    out.force(true);
                }
                // Example: 60 bytes arriving for a declared 100 fail here with "Only 60 of 100
                // bytes", and the target is untouched.
                if (declaredBytes >= 0 && written != declaredBytes) {
                    throw new FsError(FsResponsePayload.Code.IO_ERROR,
                            "Only " + written + " of " + declaredBytes + " bytes arrived for " + rel
                                    + "; nothing was written.");
                }
                // The digest covers exactly the bytes written to the staging file and is compared
                // as a string with the expected one.
                String got = Streams.hex(hasher.digest());
                if (digest != null && !digest.equals(got)) {
                    throw new FsError(FsResponsePayload.Code.IO_ERROR,
                            "What arrived for " + rel + " was corrupted on the way; nothing was written.");
                }

                // A new file keeps the permissions it was created with; a replacement inherits the
                // old file's bits.
                if (exists) {
                    copyPermissions(target, temp);
                }
                // The target changes only here, after every check has passed; any exception before
                // this point leaves it as it was.
                moveIntoPlace(temp, target);

                return new Written(!exists, false, written, got);
            } finally {
                // After a successful move the staging path no longer exists and this does nothing;
                // on any failure it removes the partial file.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            throw fromIo(e, rel);
        }
    }

    /**
     * Carry a replaced file's permission bits onto its successor, where the
     * filesystem has them. A script that is executable must stay executable;
     * ownership is never transferred. On platforms without POSIX permissions
     * this is a quiet no-op.
     */
    private static void copyPermissions(Path from, Path to) {
        try {
            java.nio.file.attribute.PosixFileAttributeView view =
                    Files.getFileAttributeView(from, java.nio.file.attribute.PosixFileAttributeView.class);
            // A null view means the filesystem has no POSIX attributes, so nothing is copied.
            if (view == null) {
                return;
            }
            java.util.Set<java.nio.file.attribute.PosixFilePermission> perms =
                    view.readAttributes().permissions();
            // Only permission bits are applied to the staged file; owner and group stay as
            // created.
            Files.setPosixFilePermissions(to, perms);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            // Best effort: a file that keeps the umask default still reads and
            // writes fine; losing +x is a lesser harm than failing the write.
        }
    }

    /**
     * Swap the staged file into place. An atomic move leaves the old file and
     * then the new one, never a half-written either. Where the filesystem
     * cannot move atomically, a plain replacing move is used instead.
     */
    private static void moveIntoPlace(Path temp, Path dest) throws IOException {
        try {
            // REPLACE_EXISTING lets the move overwrite the existing target in the same step.
            Files.move(temp, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback still replaces the target, but without the atomic guarantee.
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ----------------------------------------------------------------------
    // Other mutations
    // ----------------------------------------------------------------------

    public void rename(String fromRel, String toRel, boolean mkdirs) throws FsError {
        Path from = jail.resolve(fromRel);
        Path to = jail.resolve(toRel);
        try {
            // NOFOLLOW_LINKS makes a symbolic link count by itself, so a dangling link still
            // exists and a link is moved rather than its target.
            if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS)) {
                throw FsError.notFound(fromRel);
            }
            // An existing destination is refused, not overwritten; the move below passes no
            // REPLACE_EXISTING either, so a destination appearing in between also fails.
            if (Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
                throw new FsError(FsResponsePayload.Code.EXISTS, toRel + " already exists.");
            }
            Path parent = to.getParent();
            if (parent != null && !Files.isDirectory(parent)) {
                if (!mkdirs) {
                    throw FsError.notFound(jail.toPosix(parent));
                }
                Files.createDirectories(parent);
            }
            Files.move(from, to);
        } catch (IOException e) {
            // Every failure, including ones about the destination, is reported under fromRel.
            throw fromIo(e, fromRel);
        }
    }

    public void delete(String rel, boolean recursive) throws FsError {
        Path p = jail.resolve(rel);
        // Comparing the resolved path with the jail root refuses removal of the root itself,
        // whatever spelling of it was given.
        if (p.equals(jail.root())) {
            throw new FsError(FsResponsePayload.Code.ACCESS_DENIED, "The server's own folder can't be deleted.");
        }
        try {
            if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                throw FsError.notFound(rel);
            }
            // With NOFOLLOW_LINKS a link to a directory is not a directory, so it takes the
            // single-delete branch.
            if (recursive && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                // A one-element array lets the anonymous visitor count files; the throttle is
                // consulted every 256 files (mask 0xFF).
                long[] n = { 0 };
                // walkFileTree does not follow links by default, so links inside the tree are
                // deleted as entries, not descended into.
                Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                        Files.delete(f);
                        if ((++n[0] & 0xFF) == 0) {
                            throttle.breathe();
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                        // A failure while listing the directory aborts the whole walk instead of
                        // attempting to delete a directory that may still hold entries.
                        if (e != null) {
                            throw e;
                        }
                        // Directories are deleted after their children, so each is empty by the
                        // time it is removed.
                        Files.delete(d);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } else {
                // A symlink is removed itself, never its target's contents.
                Files.delete(p);
            }
        } catch (IOException e) {
            throw fromIo(e, rel);
        }
    }

    public void mkdir(String rel) throws FsError {
        Path p = jail.resolve(rel);
        try {
            // An existing directory passes, so mkdir succeeds on a path that is already a
            // directory; both checks follow links.
            if (Files.exists(p) && !Files.isDirectory(p)) {
                throw FsError.notDirectory(rel);
            }
            // Missing ancestors are created as well.
            Files.createDirectories(p);
        } catch (IOException e) {
            throw fromIo(e, rel);
        }
    }

    // ----------------------------------------------------------------------
    // Errors
    // ----------------------------------------------------------------------

    /**
     * Rewrite an I/O failure into the contract's vocabulary, with a dedicated
     * explanation for the Windows sharing violation.
     */
    public static FsError fromIo(IOException e, String rel) {
        // The specific types are tested first; all are FileSystemException subclasses and would
        // otherwise reach only the generic branches at the end.
        if (e instanceof NoSuchFileException) {
            return FsError.notFound(rel);
        }
        if (e instanceof NotDirectoryException) {
            return FsError.notDirectory(rel);
        }
        if (e instanceof FileAlreadyExistsException) {
            return new FsError(FsResponsePayload.Code.EXISTS, rel + " already exists.");
        }
        if (e instanceof DirectoryNotEmptyException) {
            return new FsError(FsResponsePayload.Code.IO_ERROR, rel + " is a folder that isn't empty.");
        }
        if (e instanceof AccessDeniedException) {
            return new FsError(FsResponsePayload.Code.ACCESS_DENIED, "Permission denied: " + rel);
        }
        // A null message falls back to the exception's class name, so msg is never null below.
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // The lock is recognised by a case-insensitive match on the message text, so it depends on
        // the platform's wording.
        if (e instanceof FileSystemException && msg.toLowerCase().contains("being used by another process")) {
            // Windows refuses access to a file another process holds open;
            // name the lock and the way out.
            return new FsError(FsResponsePayload.Code.LOCKED,
                    rel + " is open in another program on the server (Windows locks it). "
                            + "Stop the server or that program first.");
        }
        // Anything unrecognised keeps the underlying message so the cause stays visible.
        return new FsError(FsResponsePayload.Code.IO_ERROR, "Couldn't access " + rel + ": " + msg);
    }

    // ----------------------------------------------------------------------
    // Startup sweep
    // ----------------------------------------------------------------------

    /**
     * Remove staging files ({@value #PART_MARKER}) older than an hour, bounded
     * to {@code maxDepth} so the sweep stays cheap on a deep tree. Best-effort
     * by construction; returns how many were removed.
     */
    public static int sweepParts(Path root, int maxDepth) {
        // Files last modified more than 3,600,000 ms, one hour, before now count as stale.
        long cutoff = System.currentTimeMillis() - 3_600_000L;
        // A one-element array lets the anonymous visitor count removals.
        final int[] removed = { 0 };
        try {
            // The empty option set means links are not followed; maxDepth counts root as depth 0,
            // so 1 visits only root's direct children.
            Files.walkFileTree(root, Collections.<java.nio.file.FileVisitOption>emptySet(), maxDepth,
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                            // The marker may appear anywhere in the name, not only as a suffix.
                            if (Text.fileName(f).contains(PART_MARKER)
                                    && a.lastModifiedTime().toMillis() < cutoff) {
                                try {
                                    Files.deleteIfExists(f);
                                    removed[0]++;
                                } catch (IOException ignored) {
                                    // Best-effort: a stubborn part is skipped.
                                }
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path f, IOException e) {
                            // An unreadable entry is skipped instead of ending the walk.
                            return FileVisitResult.CONTINUE;
                        }
                    });
        } catch (IOException ignored) {
            // Best-effort: an unwalkable root leaves nothing to sweep.
        }
        return removed[0];
    }
}
