/*
 * Builds a small folder tree in a temporary directory before every test and runs Walker over it
 * through a PathJail rooted there, with no throttle. Each of the nine files holds its own relative
 * path as content. The helper walk fixes the root at /w, treats only .txt as text and names
 * /w/.trash as the trash root, then splices in each test's limits. The result is turned into JSON
 * so the checks can match exact fragments, which relies on the order Gson writes the result's
 * fields and entries.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.models.FsWalkArgs;
import dev.caldevik.shadow.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalkerTest {

    @TempDir
    Path dir;
    private Walker walker;

    @BeforeEach
    void tree() throws Exception {
        // The layout gives each rule something to act on: sub/deep for the depth limit, skip for
        // the exclude pattern, .trash for the trash root, and bulk with three files to pass a bulk
        // threshold of 2.
        for (String name : new String[]{"w/a.txt", "w/b.bin", "w/sub/c.txt", "w/sub/deep/d.txt", "w/skip/e.txt",
                "w/.trash/t.txt", "w/bulk/1.txt", "w/bulk/2.txt", "w/bulk/3.txt"}) {
            Files.createDirectories(dir.resolve(name).getParent());
            Files.writeString(dir.resolve(name), name);
        }
        walker = new Walker(new PathJail(dir), Throttle.none());
    }

    /**
     * A negative deadlineMs, as the last test passes, gives a deadline that has already run out.
     */
    private String walk(String args, long deadlineMs) {
        FsWalkArgs a = new Gson().fromJson("{\"root\":\"/w\",\"textExtensions\":[\".txt\"],\"trashRoot\":\"/w/.trash\","
                + args + "}", FsWalkArgs.class);
        return new Gson().toJson(walker.walk(a, Deadline.in(deadlineMs)));
    }

    @Test
    void excludesTrashBulkFoldersAndDepth() {
        // With maxDepth 3, /w/sub/c.txt is kept but /w/sub/deep/d.txt is not; the pattern
        // skip(/.*)? drops the skip folder and all below it; bulk's three files pass bulkThreshold
        // 2, so bulk is summed up as one entry instead of being listed.
        String result = walk("\"limit\":100,\"dirBudget\":100,\"exclude\":[\"skip(/.*)?\"],\"bulkThreshold\":2,\"maxDepth\":3", 10_000);
        assertTrue(result.startsWith("{\"files\":[{\"path\":\"/w/a.txt\""), result);
        assertTrue(result.contains("/w/sub/c.txt") && !result.contains("d.txt"), result);
        assertTrue(!result.contains("e.txt") && !result.contains("t.txt"), result);
        assertTrue(result.contains("\"bulk\":[{\"path\":\"/w/bulk\",\"count\":3}]"), result);
        // b.bin is skipped as NOT_TEXT because only .txt is a text extension here.
        assertTrue(result.contains("{\"reason\":\"NOT_TEXT\",\"count\":1,\"examples\":[\"/w/b.bin\"]}"), result);
        assertTrue(result.endsWith("\"truncated\":false}"), result);
        // With include sub.* and directories listed, the sub folder appears with a trailing slash
        // and deep/d.txt is reached because no maxDepth is set, while a.txt does not match.
        String dirs = walk("\"limit\":100,\"dirBudget\":100,\"includeDirectories\":true,\"include\":\"sub.*\"", 10_000);
        assertTrue(dirs.contains("\"path\":\"/w/sub/\"") && dirs.contains("/w/sub/deep/d.txt") && !dirs.contains("a.txt"), dirs);
    }

    @Test
    void theFileLimitTheFolderBudgetAndTheDeadlineStopTheWalk() {
        // With limit 1 the first text file past the limit, /w/bulk/1.txt, is recorded and the walk
        // stops there, so the count stays at 1.
        String files = walk("\"limit\":1,\"dirBudget\":100", 10_000);
        assertTrue(files.contains("{\"reason\":\"FILE_BUDGET\",\"count\":1,\"examples\":[\"/w/bulk/1.txt\"]}"), files);
        // With dirBudget 1 the three folders under /w are each skipped, listed in name order;
        // .trash is not among them.
        String dirs = walk("\"limit\":100,\"dirBudget\":1", 10_000);
        assertTrue(dirs.contains("{\"reason\":\"DIR_BUDGET\",\"count\":3,\"examples\":[\"/w/bulk\",\"/w/skip\",\"/w/sub\"]}"), dirs);
        assertTrue(dirs.endsWith("\"truncated\":true}"), dirs);
        // A deadline already past stops the walk at the root itself: no files, and /w is the one
        // DEADLINE example.
        String late = walk("\"limit\":100,\"dirBudget\":100", -1);
        assertEquals("{\"files\":[],\"skipped\":[{\"reason\":\"DEADLINE\",\"count\":1,\"examples\":[\"/w\"]}],\"bulk\":[],\"truncated\":true}", late);
    }
}
