/*
 * Checks the size of DiskSpace's reserve, the room check before a write, and the human-readable
 * size text.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.models.FsResponsePayload;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskSpaceTest {

    /**
     * The int 1 << 20 (1,048,576) is widened to long, so products such as 102_400 * MB don't
     * overflow.
     */
    private static final long MB = 1 << 20;

    @Test
    void theReserveIsFivePercentWithinItsBoundsAndAWriteMayNotTakeIt(@TempDir Path dir) throws Exception {
        // 5% of 4096 MB is about 205 MB, which is raised to the 512 MB floor. 5% of 20480 MB is
        // exactly 1024 MB. 5% of 102400 MB is 5120 MB, which is capped at 2048 MB.
        assertEquals(512 * MB, DiskSpace.reserveFor(4096 * MB));
        assertEquals(1024 * MB, DiskSpace.reserveFor(20_480 * MB));
        assertEquals(2048 * MB, DiskSpace.reserveFor(102_400 * MB));
        // The path doesn't exist yet, and the room check still passes for a small file.
        DiskSpace.ensureRoom(dir.resolve("missing"), DiskSpace.SMALL, "a small file");
        FsError full = assertThrows(FsError.class,
                () -> DiskSpace.ensureRoom(dir.resolve("not/yet"), Long.MAX_VALUE / 4, "the huge file"));
        assertEquals(FsResponsePayload.Code.IO_ERROR, full.code());
        assertTrue(full.getMessage().startsWith("There isn't room for the huge file on the server's disk"), full.getMessage());
        // Under 1024 prints in bytes; 1536 / 1024 gives "1.5 KB" with one decimal; 3072 MB gives
        // "3.0 GB".
        assertEquals("512 B", DiskSpace.describe(512));
        assertEquals("1.5 KB", DiskSpace.describe(1536));
        assertEquals("3.0 GB", DiskSpace.describe(3072 * MB));
    }
}
