/*
 * Checks that Client.tailLines returns the newest whole lines, shortens very wide lines and caps
 * the batch size.
 */
package dev.caldevik.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTest {

    @Test
    void tailLinesKeepsTheNewestWholeLines(@TempDir Path dir) throws Exception {
        // With "\r\n" endings, "a" comes back without its "\r".
        Path small = Files.writeString(dir.resolve("s.log"), "a\r\nb\nc\n");
        assertEquals(List.of("b", "c"), Client.tailLines(small, 2));
        assertEquals(List.of("a", "b", "c"), Client.tailLines(small, 10));
        assertEquals(List.of(), Client.tailLines(small, 0));
        // A last line with no newline still counts.
        assertEquals(List.of("x", "y"), Client.tailLines(Files.writeString(dir.resolve("n.log"), "x\ny"), 5));

        StringBuilder many = new StringBuilder();
        // About 200 KB, so the newest lines must come from the file's end.
        for (int i = 0; i < 20_000; i++) many.append("line ").append(i).append('\n');
        List<String> last = Client.tailLines(Files.writeString(dir.resolve("m.log"), many), 3);
        assertEquals(List.of("line 19997", "line 19998", "line 19999"), last);

        String wide = "w".repeat(2500);
        List<String> cut = Client.tailLines(Files.writeString(dir.resolve("w.log"), (wide + "\n").repeat(300)), 300);
        // Each 2500-character line keeps 2000 characters plus a note of the 500 left out.
        assertEquals("w".repeat(2000) + "… [+500 chars on this line]", cut.get(cut.size() - 1));
        // The total cap drops the oldest lines but keeps the newest.
        assertTrue(cut.size() < 300 && cut.size() > 100, "the batch cap keeps the newest: " + cut.size());
    }
}
