/*
 * Checks how CaldevikConfig turns key lookups into settings, and how SimpleYaml reads the config
 * text. Settings are built from a key-to-value function, so the tests pass a map's get method
 * directly. Blank values fall through to the next token key, and values are trimmed. Missing or
 * unusable values fall back to defaults. load is tested in a temporary folder: the first call
 * copies the bundled /config.yml into it, and a later call reads the file as it was rewritten.
 */
package dev.caldevik.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaldevikConfigTest {

    @Test
    void tokenKeysInOrderAndDefaults() {
        // The blank server-token is passed over, and caldevik-token wins over connie-token when
        // both are set.
        assertEquals("c", CaldevikConfig.from(Map.of("server-token", " ", "caldevik-token", "c", "connie-token", "k")::get).token);
        // With server-token set, it wins over connie-token.
        assertEquals("s", CaldevikConfig.from(Map.of("server-token", "s", "connie-token", "k")::get).token);
        // The chosen token is trimmed, so " k " gives "k".
        assertEquals("k", CaldevikConfig.from(Map.of("connie-token", " k ")::get).token);
        // A blank bridge-url gives the default URL, and the string "false" is not a Boolean, so
        // file access stays on.
        CaldevikConfig defaults = CaldevikConfig.from(Map.of("bridge-url", " ", "file-access", "false")::get);
        assertNull(defaults.token);
        assertEquals(CaldevikConfig.DEFAULT_BRIDGE_URL, defaults.bridgeUrl);
        assertTrue(defaults.fileAccess, "only a real Boolean false turns file access off");
        assertFalse(CaldevikConfig.from(Map.of("file-access", false)::get).fileAccess);
    }

    @Test
    void loadCopiesTheBundledDefaultOnceThenReadsTheFile(@TempDir Path dir) throws Exception {
        // The plugin folder doesn't exist yet. load writes the bundled config there and reads the
        // defaults back from it.
        CaldevikConfig first = CaldevikConfig.load(dir.resolve("plugins/caldevik"));
        assertNull(first.token);
        assertEquals(CaldevikConfig.DEFAULT_BRIDGE_URL, first.bridgeUrl);
        assertTrue(first.fileAccess);
        try (var bundled = getClass().getResourceAsStream("/config.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dir.resolve("plugins/caldevik/config.yml")));
        }
        // The copied file is replaced by hand. The second load reads it as written rather than
        // copying the bundle again, and strips the single quotes around 'abc'.
        Files.writeString(dir.resolve("plugins/caldevik/config.yml"), "server-token: 'abc'\nbridge-url: ws://x:1\nfile-access: false\n");
        CaldevikConfig read = CaldevikConfig.load(dir.resolve("plugins/caldevik"));
        assertEquals("abc", read.token);
        assertEquals("ws://x:1", read.bridgeUrl);
        assertFalse(read.fileAccess);
    }

    @Test
    void simpleYamlReadsFlatKeyValueLines() {
        // Traced: the comment and blank lines are dropped, and the CRLF line is trimmed to "some
        // value". "a: b" splits only at its first colon. Quotes are stripped, but a quoted "true"
        // stays a string while bare true/false become Booleans. The indented key is read as a flat
        // key, and the line with no colon is ignored.
        Map<String, Object> values = SimpleYaml.read("# a comment\n\nplain:  some value \r\ndouble: \"a: b\"\nsingle: 'x'\n"
                + "empty:\nyes: true\nno: false\nquoted: \"true\"\n  indented: v\nno colon here\n");
        assertEquals(Map.of("plain", "some value", "double", "a: b", "single", "x", "empty", "", "yes", true,
                "no", false, "quoted", "true", "indented", "v"), values);
    }
}
