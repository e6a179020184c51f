/*
 * Runs Extractor against archives from Archives inside a temporary folder that serves as the jail
 * root. Each extract call writes the archive file and builds FsExtractArgs from JSON. The defaults
 * are: destination /out, no overwrite, 100 entries, 1000 bytes, trash at /.trash. Fields passed in
 * "more" come after the defaults, and Gson keeps the later value of a repeated key, so they
 * override. The result is compared as JSON, while each progress update is collected as a JSON
 * string in progress.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.models.FsExtractArgs;
import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.shadow.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractorTest {

    private static final Gson GSON = new Gson();

    @TempDir
    Path dir;
    /**
     * JUnit makes a new test instance per method, so progress starts empty in each test but
     * gathers updates from every extract within it.
     */
    private final List<String> progress = new ArrayList<>();

    private String extract(String archive, byte[] bytes, String format, String more) throws Exception {
        Files.write(dir.resolve(archive), bytes);
        FsExtractArgs a = GSON.fromJson("{\"archive\":\"/" + archive + "\",\"destination\":\"/out\",\"format\":\"" + format
                + "\",\"overwrite\":false,\"maxEntries\":100,\"maxBytes\":1000,\"trashRoot\":\"/.trash\"" + more + "}",
                FsExtractArgs.class);
        // Throttle.none() keeps load from slowing the run, and the jail makes "/a.zip" resolve
        // inside the temporary folder.
        Extractor extractor = new Extractor(new PathJail(dir), Throttle.none());
        // The AtomicBoolean is fresh and never set by the test.
        return GSON.toJson(extractor.extract(a, new AtomicBoolean(), (FsProgressPayload p) -> progress.add(GSON.toJson(p))));
    }

    /**
     * Returns the message of the FsError that the extraction must throw.
     */
    private String refusal(String archive, byte[] bytes, String format, String more) {
        return assertThrows(FsError.class, () -> extract(archive, bytes, format, more)).getMessage();
    }

    private static byte[] gzip(byte[] bytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(out)) {
            gz.write(bytes);
        }
        return out.toByteArray();
    }

    private String read(String rel) throws Exception {
        return Files.readString(dir.resolve(rel));
    }

    @Test
    void eachFormatUnpacksIntoANewFolder() throws Exception {
        // A directory entry "top/" (type 5) followed by a file in it (type 0).
        byte[] tar = Archives.tar("top/", "5", "", "top/a.txt", "0", "tar a");
        // The zip holds no directory entries, so it reports 2 files, 0 directories and 5 + 1 = 6
        // bytes. The only top-level name is "top", and /out is new, so created is true.
        assertEquals("{\"destination\":\"/out\",\"files\":2,\"directories\":0,\"bytes\":6.0,\"skipped\":[],\"topLevel\":[\"top\"],\"created\":true}",
                extract("a.zip", Archives.zip("top/a.txt", "zip a", "top/b/c.txt", "c"), "ZIP", ""));
        assertEquals("zip a", read("out/top/a.txt"));
        // The last progress update reports 100 percent.
        assertTrue(progress.get(progress.size() - 1).contains("\"percent\":100"));
        for (String[] format : new String[][]{{"a.tar", "TAR"}, {"a.tar.gz", "TAR_GZ"}}) {
            // Reverse order visits children before their parents, so each folder is empty when
            // deleted, and the next format again unpacks into a new /out.
            Files.walk(dir.resolve("out")).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            String result = extract(format[0], format[1].equals("TAR") ? tar : gzip(tar), format[1], "");
            // The tar's "top/" entry counts as a directory, unlike the zip's implied folders.
            assertTrue(result.contains("\"files\":1,\"directories\":1,"), result);
            assertEquals("tar a", read("out/top/a.txt"));
        }
        // A plain gzip unpacks to the archive name without ".gz", so log.txt.gz becomes
        // /out/log.txt.
        extract("log.txt.gz", gzip("plain".getBytes(StandardCharsets.UTF_8)), "GZ", "");
        assertEquals("plain", read("out/log.txt"));
    }

    @Test
    void entryAndByteLimitsStopTheRunAndRemoveANewFolder() throws Exception {
        // Three entries against a limit of 2 is refused, for both zip and tar.
        assertTrue(refusal("a.zip", Archives.zip("a", "1", "b", "2", "c", "3"), "ZIP", ",\"maxEntries\":2")
                .startsWith("The archive holds more than 2 entries"));
        assertTrue(refusal("b.tar", Archives.tar("a", "0", "1", "b", "0", "2", "c", "0", "3"), "TAR", ",\"maxEntries\":2")
                .startsWith("The archive holds more than 2 entries"));
        // 20 bytes of content against a 10-byte limit.
        assertTrue(refusal("c.zip", Archives.zip("big", "x".repeat(20)), "ZIP", ",\"maxBytes\":10")
                .startsWith("The archive unpacks to more than"));
        // Every run above started with no /out, and none leaves one behind.
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void unsafeNamesLinksAndEncryptionAreRefusedOrSkipped() throws Exception {
        // In a zip, a single escaping name refuses the whole archive, even though a good entry
        // comes first.
        assertTrue(refusal("a.zip", Archives.zip("ok.txt", "1", "../evil.txt", "2"), "ZIP", "")
                .contains("named to land outside its own folder (../evil.txt)"));
        // Setting bit 0 of entry 0's flags makes the zip read as password-protected.
        assertTrue(refusal("e.zip", Archives.patch(Archives.zip("a", "1"), 0, 1, 0), "ZIP", "")
                .startsWith("The archive is password-protected"));
        // In a tar, each unsafe name is skipped rather than refused. When nothing is left, the run
        // fails and lists each skip with its reason.
        assertEquals("Nothing in the archive was safe to extract: ../evil (outside the destination), /abs (outside the destination).",
                refusal("a.tar", Archives.tar("../evil", "0", "x", "/abs", "0", "x"), "TAR", ""));
        // The link entry (type 2) and the entry under the legacy trash name "Trash" are skipped,
        // and ok.txt is still extracted.
        String result = extract("b.tar", Archives.tar("ok.txt", "0", "ok", "l", "2", "", "Trash/x", "0", "x"), "TAR",
                ",\"legacyTrashName\":\"Trash\"");
        assertTrue(result.contains("\"skipped\":[\"l (a link)\",\"Trash/x (outside the destination)\"]"), result);
        assertEquals("ok", read("out/ok.txt"));
        // 0xA1FF in the high half is octal 120777, a symlink mode, so entry 1 ("l2") is skipped as
        // a link.
        String zipLink = extract("l.zip", Archives.patch(Archives.zip("ok2.txt", "2", "l2", "t"), 1, 0, 0xA1FF << 16), "ZIP", "");
        assertTrue(zipLink.contains("\"skipped\":[\"l2 (a link)\"]"), zipLink);
    }

    @Test
    void aMergeKeepsOrReplacesExistingFilesAndMovesReplacedOnesToTheTrash() throws Exception {
        // An existing /out makes this a merge into it, so created is false.
        Files.createDirectories(dir.resolve("out"));
        Files.writeString(dir.resolve("out/a.txt"), "old");
        byte[] zip = Archives.zip("a.txt", "new", "b.txt", "b");
        // Without overwrite, a.txt keeps its old content; only b.txt is written, and progress
        // lists a.txt as kept.
        String kept = extract("a.zip", zip, "ZIP", "");
        assertTrue(kept.contains("\"files\":1,") && kept.endsWith("\"created\":false}"), kept);
        assertTrue(String.join("", progress).contains("\"kept\":[\"a.txt\"]"));
        assertEquals("old", read("out/a.txt"));

        progress.clear();
        // With overwrite, the old a.txt is moved to the trash, and progress reports its trash
        // path.
        extract("a.zip", zip, "ZIP", ",\"overwrite\":true");
        assertEquals("new", read("out/a.txt"));
        String replaced = String.join("", progress);
        // Pulls the trashPath reported for /out/a.txt out of all progress JSON joined together.
        String trashPath = replaced.replaceAll(".*\"path\":\"/out/a.txt\",\"trashPath\":\"([^\"]+)\".*", "$1");
        // Expected form: /.trash/, then digits, a hyphen, lowercase letters or digits, then the
        // original file name.
        assertTrue(trashPath.matches("/\\.trash/\\d+-[0-9a-z]+/a\\.txt"), replaced);
        // substring(1) drops the leading slash so the jail path resolves under the temporary
        // folder.
        assertEquals("old", read(trashPath.substring(1)));
    }
}
