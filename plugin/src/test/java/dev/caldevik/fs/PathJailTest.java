/*
 * Checks that PathJail maps client paths onto the real root folder and back to slash-rooted POSIX
 * form.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.caldevik.models.FsResponsePayload;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathJailTest {

    @Test
    void everyPathStaysUnderTheRootAndDotDotOrNulIsRefused(@TempDir Path dir) throws Exception {
        PathJail jail = new PathJail(dir);
        // Expected paths are built from the real path of the temporary folder, which is what
        // resolve returns them under.
        Path root = dir.toRealPath();
        assertEquals(root, jail.resolve("/"));
        assertEquals(root, jail.resolve(""));
        // Repeated slashes, "." segments and a trailing slash all collapse.
        assertEquals(root.resolve("a/b"), jail.resolve("//a/./b/"));
        // Any ".." segment is refused, even one like a/../b that would stay inside. A NUL
        // character and null are refused too.
        for (String bad : new String[]{"..", "a/../b", "/../etc", "a/b\0c", null}) {
            assertEquals(FsResponsePayload.Code.OUTSIDE_ROOT, assertThrows(FsError.class, () -> jail.resolve(bad)).code());
        }
        assertEquals("/", jail.toPosix(root));
        assertEquals("/a/b", jail.toPosix(root.resolve("a/b")));
    }
}
