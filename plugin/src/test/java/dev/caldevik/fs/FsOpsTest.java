/*
 * Exercises FsOps in a temporary-folder jail with no throttling. Covered are conditional writes,
 * the mapping of IOException types to error codes, paged listing, line windows, the root delete
 * guard and the sweep of stale part files. A write takes a Source opened for the body, a declared
 * size, an optional SHA-256 of the body, an optional digest the current file must match, and an
 * if-absent flag. The write tests also check that every failure leaves the target and the folder
 * as they were.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.models.FsListResult;
import dev.caldevik.models.FsReadLinesResult;
import dev.caldevik.models.FsResponsePayload.Code;
import dev.caldevik.shadow.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FsOpsTest {

    @TempDir
    Path dir;

    private FsOps ops() throws IOException {
        return new FsOps(new PathJail(dir), Throttle.none());
    }

    /**
     * Each open returns a new stream over the same text.
     */
    private static FsOps.Source body(String text) {
        return () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(String text) {
        return Streams.sha256Of(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes f.txt with the given body and conditions, and returns the error code the write must
     * fail with.
     */
    private Code failure(FsOps ops, String body, long size, String digest, String ifMatch, boolean ifAbsent) {
        return assertThrows(FsError.class,
                () -> ops.write("f.txt", body(body), size, digest, ifMatch, ifAbsent, false, null)).code();
    }

    @Test
    void writeChecksItsPreconditionsAndLeavesTheTargetAloneWhenOneFails() throws Exception {
        FsOps ops = ops();
        Files.writeString(dir.resolve("f.txt"), "old");
        // The current content is "old", so an expected digest of "other" conflicts.
        assertEquals(Code.CONFLICT, failure(ops, "new", 3, null, sha("other"), false));
        // Asking to write only if absent conflicts because f.txt exists.
        assertEquals(Code.CONFLICT, failure(ops, "new", 3, null, null, true));
        // A declared size of 5 against a 3-byte body fails, as does a 5-byte body declared as 3.
        assertEquals(Code.IO_ERROR, failure(ops, "new", 5, null, null, false));
        assertEquals(Code.IO_ERROR, failure(ops, "newer", 3, null, null, false));
        // A body digest that doesn't match "new" fails the write.
        assertEquals(Code.IO_ERROR, failure(ops, "new", 3, sha("else"), null, false));
        assertEquals(Code.IS_DIRECTORY, assertThrows(FsError.class,
                () -> ops.write("/", body("x"), 1, null, null, false, false, null)).code());
        // The parent folders don't exist, and the write doesn't create them.
        assertEquals(Code.NOT_FOUND, assertThrows(FsError.class,
                () -> ops.write("no/such/f.txt", body("x"), 1, null, null, false, false, null)).code());
        assertEquals("old", Files.readString(dir.resolve("f.txt")));
        // After all the failures, only f.txt is in the folder, so no partial file is left behind.
        try (var left = Files.list(dir)) {
            assertEquals(1, left.count());
        }

        // Replacing an existing file reports created as false.
        FsOps.Written w = ops.write("f.txt", body("new"), 3, sha("new"), sha("old"), false, false, null);
        assertFalse(w.created);
        assertEquals("new", Files.readString(dir.resolve("f.txt")));
        // A retry of the write that landed is answered unchanged, without opening its source.
        FsOps.Written again = ops.write("f.txt", () -> {
            throw new IOException("opened");
        }, 3, sha("new"), sha("old"), false, false, null);
        assertTrue(again.unchanged);
    }

    @Test
    void fromIoNamesEachFailure() {
        assertEquals(Code.NOT_FOUND, FsOps.fromIo(new NoSuchFileException("x"), "x").code());
        assertEquals(Code.ACCESS_DENIED, FsOps.fromIo(new AccessDeniedException("x"), "x").code());
        // The sharing-violation text from Windows is recognised from the exception's reason and
        // mapped to LOCKED.
        assertEquals(Code.LOCKED, FsOps.fromIo(new FileSystemException("x", null,
                "The process cannot access the file because it is being used by another process"), "x").code());
        FsError other = FsOps.fromIo(new IOException("disk on fire"), "x");
        assertEquals(Code.IO_ERROR, other.code());
        // The message is "Couldn't access", the given path, then the exception's own message.
        assertEquals("Couldn't access x: disk on fire", other.getMessage());
    }

    @Test
    void listPagesByCountAndBytes() throws Exception {
        FsOps ops = ops();
        // Written in the order b, a, c; the listing comes back sorted, so "a" is first.
        for (String name : new String[]{"b", "a", "c"}) Files.writeString(dir.resolve(name), name);
        String json = new Gson().toJson(ops.list("/", 0, 10, 1));
        // The first entry of a page is taken whatever its size, so paging never stalls.
        assertTrue(json.contains("\"entries\":[{\"name\":\"a\"") && json.contains("\"nextCursor\":1"), json);
        // A cursor past the three entries gives an empty page that still reports the total, with
        // no next cursor.
        FsListResult past = ops.list("/", 7, 10, 10_000);
        assertEquals("{\"entries\":[],\"total\":3}", new Gson().toJson(past));
        // A negative cursor starts from the beginning.
        assertTrue(new Gson().toJson(ops.list("/", -5, 10, 10_000)).contains("\"name\":\"a\""));
        // "a" is a file, so listing it fails.
        assertEquals(Code.NOT_DIRECTORY, assertThrows(FsError.class, () -> ops.list("a", 0, 1, 1)).code());
    }

    @Test
    void readLinesWindowsClipsCutsAndGunzips() throws Exception {
        FsOps ops = ops();
        // Four lines: "1", "22", thirty x's and "4444".
        Files.writeString(dir.resolve("l.txt"), "1\n22\n" + "x".repeat(30) + "\n4444\n");
        Gson gson = new Gson();
        assertEquals("{\"lines\":[\"22\",\"xxxxx… [+25 chars on this line]\"],\"total\":4,\"offset\":2,\"cut\":false}",
                gson.toJson(ops.readLines("l.txt", 2, 2, 5, 1000, false)));
        FsReadLinesResult cut = ops.readLines("l.txt", 0, 10, 100, 20, false);
        assertEquals("{\"lines\":[\"1\",\"22\"],\"total\":4,\"offset\":1,\"cut\":true}", gson.toJson(cut));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("l.gz")))) {
            out.write("a\nb\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("{\"lines\":[\"b\"],\"total\":2,\"offset\":2,\"cut\":false}",
                gson.toJson(ops.readLines("l.gz", 2, 5, 10, 1000, true)));
        Files.createDirectory(dir.resolve("d"));
        assertEquals(Code.IS_DIRECTORY, assertThrows(FsError.class, () -> ops.readLines("d", 1, 1, 1, 1, false)).code());
    }

    @Test
    void theRootIsNeverDeletedAndStalePartsAreSwept() throws Exception {
        FsOps ops = ops();
        // Deleting the jail root is refused with ACCESS_DENIED.
        assertEquals(Code.ACCESS_DENIED, assertThrows(FsError.class, () -> ops.delete("/", true)).code());
        Path stale = Files.writeString(dir.resolve("a" + FsOps.PART_MARKER + "1"), "");
        // The stale part file is backdated two hours.
        Files.setLastModifiedTime(stale, FileTime.fromMillis(System.currentTimeMillis() - 7_200_000L));
        Path fresh = Files.writeString(dir.resolve("b" + FsOps.PART_MARKER + "2"), "");
        Files.createDirectories(dir.resolve("sub"));
        // A part file one folder down, dated at the epoch.
        Path deep = Files.copy(stale, dir.resolve("sub/c" + FsOps.PART_MARKER + "3"));
        Files.setLastModifiedTime(deep, FileTime.fromMillis(0));
        // With 1 as the age argument, only the two-hour-old top-level file is removed and counted.
        // The fresh file stays, and so does the epoch-old one in sub, which the sweep doesn't
        // reach.
        assertEquals(1, FsOps.sweepParts(dir, 1));
        assertFalse(Files.exists(stale));
        assertTrue(Files.exists(fresh) && Files.exists(deep));
    }
}
