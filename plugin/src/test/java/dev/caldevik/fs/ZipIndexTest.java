/*
 * Checks ZipIndex on a three-entry archive that is built and then patched in place, reading it
 * with an entry cap of 10 and of 2, and checks that a file that is not a zip fails with an
 * IOException.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipIndexTest {

    @Test
    void readsEncryptionAndLinkFlagsAndOnlyCountsPastTheCap(@TempDir Path dir) throws Exception {
        // The asserts below expect entry 0 to read as encrypted and entry 1 as a link after these
        // two patches.
        Path zip = Files.write(dir.resolve("a.zip"),
                Archives.patch(Archives.patch(Archives.zip("a", "1", "b", "2", "c", "3"), 0, 1, 0), 1, 0, 0xA1FF << 16));
        ZipIndex index = ZipIndex.read(zip, 10);
        assertEquals(3, index.count);
        assertTrue(index.encrypted(0) && !index.encrypted(1));
        assertTrue(index.link(1) && !index.link(2));
        // A cap of 2 under three entries sets tooMany, yet count still reports all 3.
        ZipIndex capped = ZipIndex.read(zip, 2);
        assertTrue(capped.tooMany());
        assertEquals(3, capped.count);
        assertFalse(index.tooMany());
        assertThrows(IOException.class, () -> ZipIndex.read(Files.writeString(dir.resolve("no.zip"), "not a zip"), 10));
    }
}
