/*
 * Builds archive bytes in memory for the extractor and tar reader tests. tar writes each entry as
 * a 512-byte header holding the name, an octal size and a type byte. The data follows, padded to a
 * 512 multiple, and two zero blocks end the archive. zip uses the standard ZipOutputStream. patch
 * then rewrites fields in a finished zip's central directory, so tests can mark an entry as
 * encrypted or give it Unix mode bits.
 */
package dev.caldevik.fs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small archives for the tests. */
final class Archives {

    private Archives() {
    }

    /** A tar of (name, type, content) triples; a name may be "prefix|name" for a ustar prefix. */
    static byte[] tar(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Arguments come in threes (name, type, content); a count that isn't a multiple of three
        // fails with an index error.
        for (int i = 0; i < entries.length; i += 3) {
            byte[] data = entries[i + 2].getBytes(StandardCharsets.UTF_8);
            byte[] h = new byte[512];
            // "pre/fix|file.txt" gives prefix "pre/fix" and name "file.txt"; a name with no bar is
            // used whole.
            String[] name = entries[i].split("\\|");
            put(h, 0, name[name.length - 1]);
            // The size goes at offset 124 as 11 octal digits; for example, 3 bytes is written as
            // 00000000003.
            put(h, 124, String.format("%011o", data.length));
            // Only the first character of the type string is stored, at offset 156, e.g. '5' for a
            // directory or '0' for a file.
            h[156] = (byte) entries[i + 1].charAt(0);
            if (name.length > 1) {
                // The ustar magic and the prefix field at 345 are written only when a prefix was
                // given.
                put(h, 257, "ustar");
                put(h, 345, name[0]);
            }
            out.write(h);
            out.write(data);
            // Pads the data to the next block: 600 bytes gets (512 - 88) % 512 = 424 zeros, while
            // 0 or 512 bytes get none.
            out.write(new byte[(512 - data.length % 512) % 512]);
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    /**
     * Copies the UTF-8 bytes with no terminator; the rest of the field stays zero because the
     * header array starts zeroed.
     */
    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, at, b.length);
    }

    /** A zip of (name, content) pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** Sets the general-purpose flags and external attributes of the central directory's entry {@code n}. */
    static byte[] patch(byte[] zip, int n, int flags, int externalAttrs) {
        ByteBuffer buf = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // Scans every offset for the central directory header signature and patches only the n-th
        // match, counting from 0. Local file headers carry a different signature, so they are not
        // counted.
        for (int i = 0, seen = 0; i < zip.length - 4; i++) {
            if (buf.getInt(i) == 0x02014b50 && seen++ == n) {
                // Offset 8 of a central header is the general-purpose flag word (bit 0 marks
                // encryption). Offset 38 holds the external attributes, whose high 16 bits carry
                // Unix mode bits.
                buf.putShort(i + 8, (short) flags);
                buf.putInt(i + 38, externalAttrs);
            }
        }
        return zip;
    }
}
