/*
 * Runs Grep in a temporary-folder jail. Each call writes one file and searches from the root with
 * arguments built as JSON: .log counts as a text extension, output mode is CONTENT, context and
 * skip are zero, and generous budgets and deadlines apply. The test's own fields come last and
 * override these. Match lines print as path:line: text and context lines as path-line- text.
 * fileHits and total count every match, even those dropped by skip or the match limit.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.models.FsGrepArgs;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.shadow.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrepTest {

    @TempDir
    Path dir;

    /**
     * Files from earlier calls in the same test stay in the folder and are searched too.
     */
    private String grep(String file, String text, String args) throws Exception {
        Files.writeString(dir.resolve(file), text);
        PathJail jail = new PathJail(dir);
        Grep grep = new Grep(jail, new Walker(jail, Throttle.none()), Throttle.none());
        FsGrepArgs a = new Gson().fromJson("{\"walk\":{\"root\":\"/\",\"textExtensions\":[\".log\"],\"limit\":100,"
                + "\"dirBudget\":100,\"deadlineMs\":10000,\"trashRoot\":\"/.trash\"},\"outputMode\":\"CONTENT\","
                + "\"before\":0,\"after\":0,\"skip\":0,\"matchLimit\":100,\"maxLineChars\":100,\"maxOutputBytes\":10000,"
                + "\"byteBudget\":100000,\"fileBudget\":100,\"deadlineMs\":10000," + args + "}", FsGrepArgs.class);
        return new Gson().toJson(grep.grep(a));
    }

    @Test
    void contextSkipAndTheMatchLimit() throws Exception {
        String text = "one\ntwo\nthree\nfour\nfive\nsix\n";
        // "tw" matches two and "si" matches six. One line of context on each side gives one to
        // three and five to six, with no separator between the groups.
        String context = grep("a.log", text, "\"pattern\":\"tw|si\",\"before\":1,\"after\":1");
        assertTrue(context.startsWith("{\"output\":[\"/a.log-1- one\",\"/a.log:2: two\",\"/a.log-3- three\",\"/a.log-5- five\","
                + "\"/a.log:6: six\"],\"fileHits\":[{\"path\":\"/a.log\",\"count\":2}],\"total\":2,"), context);
        // "o" matches one, two and four (total 3). Skip 1 drops "one", and a match limit of 1
        // keeps only "two".
        String skipped = grep("a.log", text, "\"pattern\":\"o\",\"skip\":1,\"matchLimit\":1");
        assertTrue(skipped.startsWith("{\"output\":[\"/a.log:2: two\"],\"fileHits\":[{\"path\":\"/a.log\",\"count\":3}],\"total\":3,"), skipped);
        // (?i) makes the match case-insensitive. The output line for "three" doesn't fit in 5
        // bytes, so the output is empty and marked truncated.
        String clipped = grep("a.log", text, "\"pattern\":\"(?i)THREE\",\"maxOutputBytes\":5");
        assertTrue(clipped.startsWith("{\"output\":[],") && clipped.endsWith("\"outputTruncated\":true}"), clipped);
        // An unbalanced parenthesis is reported as INVALID_PATTERN.
        assertEquals(FsResponsePayload.Code.INVALID_PATTERN,
                assertThrows(FsError.class, () -> grep("a.log", text, "\"pattern\":\"(\"")).code());
    }

    @Test
    void multilineMarksEveryMatchAndOnlyTheLinesItTouches() throws Exception {
        String lookahead = grep("m.log", "ERROR one\nok\nERROR two\nok\n", "\"pattern\":\"(?m)^(?=ERROR)\",\"multiline\":true");
        assertTrue(lookahead.startsWith("{\"output\":[\"/m.log:1: ERROR one\",\"/m.log:3: ERROR two\"],"), lookahead);
        String newline = grep("m.log", "foo\nbar\nbaz\n", "\"pattern\":\"foo\\\\n\",\"multiline\":true");
        assertTrue(newline.startsWith("{\"output\":[\"/m.log:1: foo\"],\"fileHits\":[{\"path\":\"/m.log\",\"count\":1}],\"total\":1,"), newline);
        // A match that crosses the newline marks both lines it touches.
        String spanning = grep("m.log", "foo\nbar\nbaz\n", "\"pattern\":\"foo\\\\nbar\",\"multiline\":true");
        assertTrue(spanning.startsWith("{\"output\":[\"/m.log:1: foo\",\"/m.log:2: bar\"],"), spanning);
    }

    @Test
    void theByteBudgetStopsReadingAndReportsTheUnread() throws Exception {
        // a.log (100 bytes) is read first. b.log's 200 bytes would pass the 150-byte budget, so it
        // is left unread and reported with its size, and the search stops by budget.
        Files.writeString(dir.resolve("a.log"), "x".repeat(100));
        String result = grep("b.log", "x".repeat(200), "\"pattern\":\"y\",\"byteBudget\":150");
        assertTrue(result.contains("\"filesRead\":1,\"bytesRead\":100.0,\"unreadCount\":1,"
                + "\"unreadLargest\":[{\"path\":\"/b.log\",\"size\":200.0"), result);
        assertTrue(result.contains("\"stoppedBy\":\"BUDGET\""), result);
    }
}
