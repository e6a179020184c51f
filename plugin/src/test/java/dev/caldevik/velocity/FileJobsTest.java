/*
 * Runs every FS_REQUEST operation against one connected host and a scratch folder, fs-work, in the
 * server's folder, then the refusals. Host.fs wraps op and args into one FS_REQUEST and returns
 * the answer payload; result asserts ok and unwraps result, while code reads a refused answer's
 * error code. Paths are relative to the server's folder, with or without a leading slash. A ticket
 * path /transfer/x matches file x in the transfers folder, which is where the tests seed and read
 * transfer data.
 */
package dev.caldevik.velocity;

import static dev.caldevik.velocity.Host.ROOT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.shadow.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 16 to 30: FS_REQUEST, one op a test, then the refusals. */
class FileJobsTest {

    private static final Path WORK = ROOT.resolve("fs-work");
    private static final Path TRANSFERS = ROOT.resolve("transfers");
    /**
     * Walk limits shared by the walk and grep jobs, with /.trash as the trash root.
     */
    private static final String WALK = "\"limit\":100,\"dirBudget\":100,\"deadlineMs\":10000,\"trashRoot\":\"/.trash\"";
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Deletes what an earlier run left, sorted in reverse so each child goes before its
        // folder; leftovers would break exact counts such as list's total of 5. Files.walk does
        // not follow links, so job 30's link is deleted, not what it points to, and that job can
        // create it again.
        if (Files.exists(WORK)) {
            try (var paths = Files.walk(WORK)) {
                for (Path p : paths.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        Files.createDirectories(WORK);
        host = Host.connected("");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Creates missing parent folders, so a test can write to nested paths in one call.
     */
    private static Path write(String rel, String text) throws Exception {
        Path file = WORK.resolve(rel);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * answer::toString is used as the failure message, so a refused answer shows in full.
     */
    private static JsonObject result(JsonObject answer) {
        assertTrue(answer.get("ok").getAsBoolean(), answer::toString);
        return answer.getAsJsonObject("result");
    }

    private static String code(JsonObject answer) {
        return answer.get("code").getAsString();
    }

    @Test
    void job16Stat() throws Exception {
        write("stat.txt", "hello");
        // "hello" is 5 bytes, and a regular file reports type F.
        JsonObject stat = result(host.fs("stat", "{\"path\":\"/fs-work/stat.txt\"}"));
        assertEquals("F", stat.get("type").getAsString());
        assertEquals(5, stat.get("size").getAsLong());
        // A missing path is not an error: it answers ok with exists false.
        assertFalse(result(host.fs("stat", "{\"path\":\"fs-work/none\"}")).get("exists").getAsBoolean());
    }

    @Test
    void job17ListIsPaged() throws Exception {
        // Files are written out of order; the listing comes back sorted by name, so a.txt comes
        // first.
        for (String name : new String[]{"c", "a", "e", "b", "d"}) write("list/" + name + ".txt", name);
        // cursor 0 with maxEntries 2 returns a and b, nextCursor 2 and total 5.
        JsonObject first = result(host.fs("list", "{\"path\":\"fs-work/list\",\"cursor\":0,\"maxEntries\":2,\"maxBytes\":10000}"));
        assertEquals("a.txt", first.getAsJsonArray("entries").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, first.getAsJsonArray("entries").size());
        assertEquals(2, first.get("nextCursor").getAsLong());
        assertEquals(5, first.get("total").getAsLong());
        // cursor 4 leaves only e.txt, and the last page carries no nextCursor.
        JsonObject last = result(host.fs("list", "{\"path\":\"fs-work/list\",\"cursor\":4,\"maxEntries\":2,\"maxBytes\":10000}"));
        assertEquals(1, last.getAsJsonArray("entries").size());
        assertFalse(last.has("nextCursor"));
    }

    @Test
    void job18ReadLinesGivesAWindowPlainOrGzipped() throws Exception {
        String text = "one\ntwo\nthree\nfour\n";
        write("lines.txt", text);
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(WORK.resolve("lines.txt.gz")))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Each string closes the path's quote and then adds the gzip flag, so one request template
        // serves both files.
        for (String file : new String[]{"lines.txt\",\"gzip\":false", "lines.txt.gz\",\"gzip\":true"}) {
            // offset 2 starts at the second line, so the window is two and three, with total 4
            // counting all lines.
            JsonObject lines = result(host.fs("readLines", "{\"path\":\"fs-work/" + file
                    + ",\"offset\":2,\"limit\":2,\"maxLineChars\":100,\"maxBytes\":10000}"));
            assertEquals("[\"two\",\"three\"]", lines.get("lines").toString());
            assertEquals(4, lines.get("total").getAsLong());
        }
    }

    @Test
    void job19ReadInlineOrThroughATicket() throws Exception {
        write("small.txt", "hello");
        // Five bytes are under inlineMax 1000, so the content comes back inline as base64 with its
        // SHA-256.
        JsonObject small = result(host.fs("read", "{\"path\":\"fs-work/small.txt\",\"maxBytes\":100000,\"inlineMax\":1000}"));
        assertEquals("hello", new String(Base64.getDecoder().decode(small.get("base64").getAsString()), StandardCharsets.UTF_8));
        assertEquals(sha256("hello".getBytes(StandardCharsets.UTF_8)), small.get("sha256").getAsString());

        // 5000 bytes are over inlineMax, so with a ticket path the file is uploaded instead.
        byte[] big = new byte[5000];
        Arrays.fill(big, (byte) 'x');
        Files.write(WORK.resolve("big.txt"), big);
        JsonObject uploaded = result(host.fs("read",
                "{\"path\":\"fs-work/big.txt\",\"maxBytes\":100000,\"inlineMax\":1000,\"ticketPath\":\"/transfer/read-big\"}"));
        assertTrue(uploaded.get("uploaded").getAsBoolean());
        assertArrayEquals(big, Files.readAllBytes(TRANSFERS.resolve("read-big")));
    }

    @Test
    void job20WriteInlineOrFromATicketWithItsPreconditions() throws Exception {
        String body = Base64.getEncoder().encodeToString("new content".getBytes(StandardCharsets.UTF_8));
        // mkdirs creates w/, and size 11 matches "new content".
        JsonObject written = result(host.fs("write",
                "{\"path\":\"fs-work/w/new.txt\",\"size\":11,\"base64\":\"" + body + "\",\"mkdirs\":true}"));
        assertTrue(written.get("created").getAsBoolean());
        assertEquals("new content", Files.readString(WORK.resolve("w/new.txt")));
        // expectAbsent fails on the file just written, and an expected hash that does not match
        // fails too; both answer CONFLICT.
        assertEquals("CONFLICT", code(host.fs("write",
                "{\"path\":\"fs-work/w/new.txt\",\"size\":0,\"expectAbsent\":true}")));
        assertEquals("CONFLICT", code(host.fs("write",
                "{\"path\":\"fs-work/w/new.txt\",\"size\":0,\"expectSha256\":\"00\"}")));

        // The ticket holds 13 bytes, matching size 13, and replaces the file's content.
        Files.writeString(TRANSFERS.resolve("write-src"), "from a ticket");
        result(host.fs("write", "{\"path\":\"fs-work/w/new.txt\",\"size\":13,\"ticketPath\":\"/transfer/write-src\"}"));
        assertEquals("from a ticket", Files.readString(WORK.resolve("w/new.txt")));
    }

    @Test
    void job21Rename() throws Exception {
        write("r1.txt", "r");
        write("taken.txt", "t");
        // mkdirs creates the r folder for the target.
        result(host.fs("rename", "{\"from\":\"fs-work/r1.txt\",\"to\":\"fs-work/r/r2.txt\",\"mkdirs\":true}"));
        assertEquals("r", Files.readString(WORK.resolve("r/r2.txt")));
        // Renaming onto an existing file is refused with EXISTS instead of overwriting it.
        assertEquals("EXISTS", code(host.fs("rename", "{\"from\":\"fs-work/r/r2.txt\",\"to\":\"fs-work/taken.txt\"}")));
    }

    @Test
    void job22DeleteRecursive() throws Exception {
        write("del/a/b.txt", "b");
        // A non-empty folder cannot be deleted without recursive, which answers IO_ERROR.
        assertEquals("IO_ERROR", code(host.fs("delete", "{\"path\":\"fs-work/del\"}")));
        result(host.fs("delete", "{\"path\":\"fs-work/del\",\"recursive\":true}"));
        assertFalse(Files.exists(WORK.resolve("del")));
    }

    @Test
    void job23Mkdir() {
        // Missing parents mk and x are created along with y.
        result(host.fs("mkdir", "{\"path\":\"fs-work/mk/x/y\"}"));
        assertTrue(Files.isDirectory(WORK.resolve("mk/x/y")));
    }

    @Test
    void job24WalkFindsTextFiles() throws Exception {
        for (String name : new String[]{"a.txt", "b.log", "c.bin", "sub/d.txt"}) write("walk/" + name, name);
        JsonObject walk = result(host.fs("walk", "{\"root\":\"/fs-work/walk\",\"textExtensions\":[\".txt\",\".log\"]," + WALK + "}"));
        assertEquals(3, walk.getAsJsonArray("files").size());
        assertEquals("/fs-work/walk/sub/d.txt", walk.getAsJsonArray("files").get(2).getAsJsonObject().get("path").getAsString());
        assertEquals("[{\"reason\":\"NOT_TEXT\",\"count\":1,\"examples\":[\"/fs-work/walk/c.bin\"]}]", walk.get("skipped").toString());
    }

    @Test
    void job25Grep() throws Exception {
        write("grep/app.log", "ok\nERROR one\nok\nERROR two\n");
        // CONTENT mode gives path:line: text with lines counted from 1, so the two ERROR lines
        // show as 2 and 4.
        JsonObject grep = result(host.fs("grep", "{\"walk\":{\"root\":\"/fs-work/grep\",\"textExtensions\":[\".log\"]," + WALK
                + "},\"pattern\":\"ERROR\",\"outputMode\":\"CONTENT\",\"before\":0,\"after\":0,\"skip\":0,\"matchLimit\":100,"
                + "\"maxLineChars\":200,\"maxOutputBytes\":10000,\"byteBudget\":100000,\"fileBudget\":10,\"deadlineMs\":10000}"));
        assertEquals("[\"/fs-work/grep/app.log:2: ERROR one\",\"/fs-work/grep/app.log:4: ERROR two\"]", grep.get("output").toString());
        assertEquals(2, grep.get("total").getAsLong());
    }

    @Test
    void job26PullDownloadsATicketWithProgress() throws Exception {
        byte[] body = new byte[3000];
        // A fixed seed gives the same random bytes on every run.
        new java.util.Random(26).nextBytes(body);
        Files.write(TRANSFERS.resolve("pull-src"), body);
        JsonObject answer = host.fs("pull", "{\"path\":\"fs-work/pulled.bin\",\"ticketPath\":\"/transfer/pull-src\",\"size\":3000}");
        assertEquals(sha256(body), result(answer).get("sha256").getAsString());
        assertArrayEquals(body, Files.readAllBytes(WORK.resolve("pulled.bin")));
        // The answer's requestId picks out this pull's progress messages; await searches every
        // message received, so progress sent before the answer still counts.
        String id = answer.get("requestId").getAsString();
        host.await(m -> m.has("action") && m.get("action").getAsString().equals("FS_PROGRESS")
                && m.getAsJsonObject("payload").get("requestId").getAsString().equals(id));
    }

    @Test
    void job27PushUploadsAFile() throws Exception {
        write("push.txt", "pushed");
        JsonObject pushed = result(host.fs("push", "{\"path\":\"fs-work/push.txt\",\"ticketPath\":\"/transfer/pushed\",\"maxBytes\":1000}"));
        assertEquals(6, pushed.get("bytes").getAsLong());
        assertEquals("pushed", Files.readString(TRANSFERS.resolve("pushed")));
    }

    @Test
    void job28ExtractUnpacksIntoANewFolder() throws Exception {
        // A zip with two entries, both under top/.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(WORK.resolve("arch.zip")))) {
            for (String name : new String[]{"top/a.txt", "top/b/c.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        JsonObject answer = host.fs("extract", "{\"archive\":\"fs-work/arch.zip\",\"destination\":\"/fs-work/out\",\"format\":\"ZIP\","
                + "\"overwrite\":false,\"maxEntries\":100,\"maxBytes\":100000,\"trashRoot\":\"/.trash\"}");
        JsonObject extracted = result(answer);
        // Two files land in out, under the single top-level folder top.
        assertEquals(2, extracted.get("files").getAsLong());
        assertEquals("[\"top\"]", extracted.get("topLevel").toString());
        assertEquals("top/b/c.txt", Files.readString(WORK.resolve("out/top/b/c.txt")));
        String id = answer.get("requestId").getAsString();
        // Waits for this request's progress to reach 100 percent.
        host.await(m -> m.has("action") && m.get("action").getAsString().equals("FS_PROGRESS")
                && m.getAsJsonObject("payload").get("requestId").getAsString().equals(id)
                && m.getAsJsonObject("payload").get("percent").getAsLong() == 100);
    }

    @Test
    void job29CancelStopsAPullInFlight() throws Exception {
        // 32 writes of 1 MiB make 32 MiB, matching size 32 << 20, so the pull is still running
        // when the cancel arrives.
        byte[] chunk = new byte[1 << 20];
        try (OutputStream out = Files.newOutputStream(TRANSFERS.resolve("cancel-src"))) {
            for (int i = 0; i < 32; i++) out.write(chunk);
        }
        // Sent directly because Host.fs would block until the pull's answer.
        String id = host.bridge.send("FS_REQUEST", "{\"op\":\"pull\",\"args\":{\"path\":\"fs-work/cancelled.bin\","
                + "\"ticketPath\":\"/transfer/cancel-src\",\"size\":" + (32 << 20) + "}}");
        // The first progress message shows the pull has started.
        host.await(m -> m.has("action") && m.get("action").getAsString().equals("FS_PROGRESS")
                && m.getAsJsonObject("payload").get("requestId").getAsString().equals(id));
        result(host.fs("cancel", "{\"requestId\":\"" + id + "\"}"));
        // The cancelled pull answers with its own FS_RESPONSE, and no partial file is left at the
        // target.
        JsonObject pull = host.await(m -> m.has("action") && m.get("action").getAsString().equals("FS_RESPONSE")
                && m.getAsJsonObject("payload").get("requestId").getAsString().equals(id)).getAsJsonObject("payload");
        assertEquals("The transfer was cancelled.", pull.get("message").getAsString());
        assertFalse(Files.exists(WORK.resolve("cancelled.bin")));
    }

    @Test
    void job30RefusalsDisabledUnsupportedAndOutsideTheRoot() throws Exception {
        // An unknown op is refused as UNSUPPORTED.
        assertEquals("UNSUPPORTED", code(host.fs("chmod", "{\"path\":\"fs-work\"}")));
        // A path using .. to climb above the server's folder is refused.
        assertEquals("OUTSIDE_ROOT", code(host.fs("stat", "{\"path\":\"fs-work/../../etc\"}")));
        // A link inside fs-work to a folder beside the server's folder shows that going through a
        // link outside is refused too.
        Path outside = Files.createDirectories(ROOT.resolveSibling("outside-root"));
        Files.writeString(outside.resolve("secret.txt"), "x");
        Files.createSymbolicLink(WORK.resolve("escape"), outside);
        assertEquals("OUTSIDE_ROOT", code(host.fs("stat", "{\"path\":\"fs-work/escape/secret.txt\"}")));
        // A second host with file-access false answers DISABLED to every op, cancel included.
        try (Host off = Host.connected("file-access: false\n")) {
            assertEquals("DISABLED", code(off.fs("stat", "{\"path\":\"fs-work\"}")));
            assertEquals("DISABLED", code(off.fs("cancel", "{\"requestId\":\"x\"}")));
        }
    }
}
