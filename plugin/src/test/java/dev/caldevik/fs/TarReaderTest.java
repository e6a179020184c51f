/*
 * Checks how TarReader names entries and parses sizes, using archives from Archives.tar. A name
 * can come from a ustar prefix joined with "/", from a GNU "L" entry whose data names the next
 * entry, or from a pax "x" entry whose path record renames the next entry. next never returns
 * these special entries themselves.
 */
package dev.caldevik.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TarReaderTest {

    @Test
    void namesFromUstarPrefixGnuLongNamesAndPaxWithTheirTypesAndData() throws Exception {
        String longName = "long/" + "n".repeat(150) + ".txt";
        // The record length counts the whole record: 2 digits, a space, 20 characters of
        // "path=pax/renamed.txt" and the newline make 24.
        String pax = "24 path=pax/renamed.txt\n";
        TarReader reader = new TarReader(new ByteArrayInputStream(Archives.tar(
                "pre/fix|file.txt", "0", "abc",
                "././@LongLink", "L", longName + "\0",
                "short", "0", "long body",
                "PaxHeader", "x", pax,
                "ignored", "0", "pax body",
                "dir/", "5", "",
                "link", "2", "")));
        TarReader.Entry first = reader.next();
        assertEquals("pre/fix/file.txt", first.name);
        // data() streams the current entry's content.
        assertEquals("abc", new String(reader.data().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(longName, reader.next().name);
        // Unread data is skipped on the way to the next header.
        TarReader.Entry renamed = reader.next();
        assertEquals("pax/renamed.txt", renamed.name);
        // The size comes from the renamed entry's own header: "pax body" is 8 bytes.
        assertEquals(8, renamed.size);
        assertEquals("directory", reader.next().type);
        assertEquals("symlink", reader.next().type);
        // The zero blocks at the end make next return null.
        assertNull(reader.next());
    }

    @Test
    void base256SizesAndTruncatedArchives() throws Exception {
        byte[] field = new byte[12];
        // A set high bit in the first byte marks a base-256 size, and the remaining bytes are read
        // big-endian: byte 10 = 1 and byte 11 = 0 give 256.
        field[0] = (byte) 0x80;
        field[10] = 1;
        assertEquals(256, TarReader.parseSize(field, 0, 12));
        byte[] whole = Archives.tar("a.txt", "0", "x".repeat(600));
        // 700 bytes keeps the 512-byte header but only 188 of the 600 data bytes, so reading the
        // data hits end of file.
        TarReader cut = new TarReader(new ByteArrayInputStream(Arrays.copyOf(whole, 700)));
        cut.next();
        assertThrows(EOFException.class, () -> cut.data().readAllBytes());
        // 100 bytes is shorter than one header, so next fails with EOFException.
        assertThrows(EOFException.class, () -> new TarReader(new ByteArrayInputStream(new byte[100])).next());
    }
}
