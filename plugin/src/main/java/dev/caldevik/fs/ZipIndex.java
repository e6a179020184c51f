package dev.caldevik.fs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The few fields of a zip's central directory that are needed here - the general-purpose flags and
 * the external attributes of each entry - read with positional reads and without decoding names.
 */
final class ZipIndex {
    /** Entries, or a count past the cap the caller asked about - never past MAX_VALUE. */
    final int count;
    /** Low 16 bits of the flags: bit 0 is encryption. Null when {@code count} exceeds the cap. */
    private final int[] flags;
    /** Central-header external attributes: the unix mode is the top sixteen bits. */
    private final int[] externalAttrs;

    private ZipIndex(int count, int[] flags, int[] externalAttrs) {
        this.count = count;
        this.flags = flags;
        this.externalAttrs = externalAttrs;
    }

    boolean encrypted(int i) {
        return (flags[i] & 0x1) != 0;
    }

    /** Whether the entry's unix mode, recorded in the external attributes, marks a symlink. */
    boolean link(int i) {
        // The 0xF000 mask keeps the file-type bits of the unix mode; 0xA000 is the symlink type.
        int mode = (externalAttrs[i] >>> 16) & 0xF000;
        return mode == 0xA000;
    }

    /**
     * Find the end of central directory record (and its zip64 form if needed), then walk the central
     * directory keeping two ints per entry. When the total exceeds {@code maxEntries}, only the count is kept.
     */
    static ZipIndex read(Path file, long maxEntries) throws IOException {
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            // The end record sits within 65,557 bytes of the end: 22 fixed, up to 65,535 of comment.
            int tail = (int) Math.min(size, 22L + 65_535L);
            ByteBuffer end = read(ch, size - tail, tail);
            int eocd = -1;
            // The scan goes backward from the last position a 22-byte record fits, so a signature
            // inside the comment is found only if no later one exists.
            for (int i = tail - 22; i >= 0; i--) {
                if (end.getInt(i) == 0x06054b50) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) throw new IOException("not a zip: no end of central directory");
            long total = end.getShort(eocd + 10) & 0xFFFF;
            long cenSize = end.getInt(eocd + 12) & 0xFFFFFFFFL;
            long cenOffset = end.getInt(eocd + 16) & 0xFFFFFFFFL;
            // Any all-ones field is the marker that the real value sits in the zip64 record.
            if (total == 0xFFFFL || cenSize == 0xFFFFFFFFL || cenOffset == 0xFFFFFFFFL) {
                // The zip64 locator is 20 bytes and sits directly before the end record.
                int locator = eocd - 20;
                if (locator < 0 || end.getInt(locator) != 0x07064b50) {
                    throw new IOException("not a zip: zip64 locator missing");
                }
                long zip64Offset = end.getLong(locator + 8);
                // The 56 bytes reach through the 8-byte central directory offset at 48.
                ByteBuffer zip64 = read(ch, zip64Offset, 56);
                if (zip64.getInt(0) != 0x06064b50) throw new IOException("not a zip: zip64 record missing");
                total = zip64.getLong(32);
                cenSize = zip64.getLong(40);
                cenOffset = zip64.getLong(48);
            }
            if (total > maxEntries) {
                // Too many entries: keep only the count.
                return new ZipIndex((int) Math.min(Integer.MAX_VALUE, total), null, null);
            }
            int n = (int) total;
            int[] flags = new int[n];
            int[] ext = new int[n];
            long limit = cenOffset + cenSize;
            // One buffer moves through the directory, refilled only when an entry's fixed header does
            // not fit in what is already there.
            ByteBuffer buf = ByteBuffer.allocate(Streams.BUFFER).order(ByteOrder.LITTLE_ENDIAN);
            long bufStart = 0;
            int bufLen = 0;
            long pos = cenOffset;
            for (int i = 0; i < n; i++) {
                // If the fixed header fits in the buffer, no read is needed; names, extra fields
                // and comments are skipped only by moving pos.
                if (pos < bufStart || pos + 46 > bufStart + bufLen) {
                    buf.clear();
                    // Read up to the end of the central directory, but at least one fixed header.
                    int want = (int) Math.min(buf.capacity(), Math.max(46, limit - pos));
                    buf.limit(want);
                    while (buf.hasRemaining()) {
                        if (ch.read(buf, pos + buf.position()) < 0) {
                            throw new IOException("not a zip: truncated central directory");
                        }
                    }
                    bufStart = pos;
                    bufLen = want;
                }
                int base = (int) (pos - bufStart);
                if (buf.getInt(base) != 0x02014b50) throw new IOException("not a zip: bad central directory");
                flags[i] = buf.getShort(base + 8) & 0xFFFF;
                ext[i] = buf.getInt(base + 38);
                int nameLen = buf.getShort(base + 28) & 0xFFFF;
                int extraLen = buf.getShort(base + 30) & 0xFFFF;
                int commentLen = buf.getShort(base + 32) & 0xFFFF;
                // Each entry is 46 fixed bytes plus three variable-length fields; for example a
                // 10-byte name alone gives 56.
                pos += 46 + nameLen + extraLen + commentLen;
            }
            return new ZipIndex(n, flags, ext);
        }
    }

    /** Positional read, independent of the channel's position. */
    private static ByteBuffer read(FileChannel ch, long at, int len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            int got = ch.read(buf, at + buf.position());
            if (got < 0) throw new IOException("not a zip: truncated");
        }
        buf.flip();
        return buf;
    }

    boolean tooMany() {
        return flags == null;
    }
}
