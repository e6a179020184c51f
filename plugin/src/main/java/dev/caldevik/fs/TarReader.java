package dev.caldevik.fs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small tar reader: POSIX/ustar headers, GNU long names, PAX extended headers, and numeric
 * fields in octal or base-256. GNU long link names and global PAX headers are skipped.
 *
 * <p>Header extension data is bounded before allocation. Entry names are not checked; whoever
 * lands the entries must keep them inside their target.</p>
 */
final class TarReader {

  static final class Entry {
    final String name;
    /** {@code file}, {@code directory}, {@code link}, {@code symlink}, {@code character-device}, {@code block-device}, {@code fifo} or {@code contiguous-file} */
    final String type;
    final long size;

    Entry(String name, String type, long size) {
      this.name = name;
      this.type = type;
      this.size = size;
    }
  }

  private final InputStream in;
  private final byte[] header = new byte[512];
  private long remaining; // of the current entry's data
  private long padding;

  TarReader(InputStream in) {
    this.in = in;
  }

  /**
   * The next entry, with its data unconsumed for the caller to read or ignore — and
   * skippable either way. {@code null} at the zero block or the end of input.
   */
  Entry next() throws IOException {
    // Drops whatever the caller left unread of the previous entry, plus its padding to the
    // 512-byte boundary.
    skipRest();
    // Extension values apply only to the next real entry and are reset for each call.
    String longName = null;
    String paxPath = null;
    Long paxSize = null;

    for (;;) {
      if (!readBlock(header))
        return null;
      if (allZero(header))
        return null; // classically two of these; one is enough to stop and read no further
      char flag = (char) header[156];
      // Read before the flag branches because extension headers use it as the length of their
      // data.
      long size = parseSize(header, 124, 12);
      String name = cString(header, 0, 100);
      if (isUstar(header)) {
        String prefix = cString(header, 345, 155);
        if (!prefix.isEmpty())
          name = prefix + "/" + name;
      }
      if (flag == 'L') {
        longName = trimNul(new String(readData(size), StandardCharsets.UTF_8));
        continue;
      }
      if (flag == 'K') {
        readData(size);
        continue; // GNU long link names are not used
      }
      if (flag == 'x') {
        for (String record : parsePax(readData(size))) {
          int eq = record.indexOf('=');
          if (eq < 0)
            continue;
          String key = record.substring(0, eq), value = record.substring(eq + 1);
          if (key.equals("path"))
            paxPath = value;
          else if (key.equals("size")) {
            try {
              paxSize = Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
            }
          }
        }
        continue;
      }
      if (flag == 'g') {
        readData(size);
        continue; // global PAX headers are skipped
      }
      // A PAX path beats a GNU long name, which beats the header name.
      if (paxPath != null)
        name = paxPath;
      else if (longName != null)
        name = longName;
      if (paxSize != null)
        size = paxSize;
      remaining = size;
      // Data is padded to whole blocks: size 700 leaves 324 bytes of padding.
      padding = (512 - size % 512) % 512;
      return new Entry(name, typeOf(flag, name), size);
    }
  }

  /** Data of the last entry returned, for the caller to read or ignore. */
  InputStream data() {
    return new InputStream() {
      @Override
      public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n < 0 ? -1 : b[0] & 0xff;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0)
          return -1;
        // Never reads past the entry's data, so the stream ends at the entry boundary.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        // Input ending before the declared size is an error, not a short file.
        if (n < 0)
          throw new EOFException("The archive ends in the middle of a file.");
        remaining -= n;
        return n;
      }
    };
  }

  private void skipRest() throws IOException {
    skipFully(remaining + padding);
    remaining = 0;
    padding = 0;
  }

  private void skipFully(long n) throws IOException {
    byte[] scratch = null;
    while (n > 0) {
      // skip may return 0 without end of input, so reading is the fallback that can detect the
      // end.
      long skipped = in.skip(n);
      if (skipped <= 0) {
        if (scratch == null)
          scratch = new byte[8192];
        int r = in.read(scratch, 0, (int) Math.min(scratch.length, n));
        if (r < 0)
          throw new EOFException("The archive ends in the middle of a file.");
        skipped = r;
      }
      n -= skipped;
    }
  }

  /** A header's extension data: always small, and allocated as such. */
  private byte[] readData(long size) throws IOException {
    // Checked before allocating, since the size comes from the archive; a 1 MiB cap.
    if (size > 1 << 20)
      throw new IOException("A tar header entry is implausibly large.");
    byte[] data = new byte[(int) size];
    for (int filled = 0; filled < data.length; ) {
      int r = in.read(data, filled, data.length - filled);
      if (r < 0)
        throw new EOFException("The archive ends in the middle of a header.");
      filled += r;
    }
    skipFully((512 - size % 512) % 512);
    return data;
  }

  private boolean readBlock(byte[] block) throws IOException {
    for (int filled = 0; filled < block.length; ) {
      int r = in.read(block, filled, block.length - filled);
      if (r < 0) {
        // A clean end between headers is the end of the archive; a partial header is an error.
        if (filled == 0)
          return false;
        throw new EOFException("The archive ends in the middle of a header.");
      }
      filled += r;
    }
    return true;
  }

  private static boolean allZero(byte[] b) {
    for (byte x : b)
      if (x != 0)
        return false;
    return true;
  }

  private static boolean isUstar(byte[] h) {
    return h[257] == 'u' && h[258] == 's' && h[259] == 't' && h[260] == 'a' && h[261] == 'r';
  }

  private static String typeOf(char flag, String name) {
    switch (flag) {
      // Old archives mark directories with a trailing slash on a regular-file type.
      case '0': case '\0': return name.endsWith("/") ? "directory" : "file";
      case '5': return "directory";
      case '2': return "symlink";
      case '1': return "link";
      case '3': return "character-device";
      case '4': return "block-device";
      case '6': return "fifo";
      case '7': return "contiguous-file";
      default: return "file"; // unknown types read as regular files
    }
  }

  /**
   * A numeric header field: octal digits padded by NULs and spaces, or a base-256 form
   * marked by the high bit of the first byte.
   */
  static long parseSize(byte[] h, int off, int len) {
    if ((h[off] & 0x80) != 0) {
      // Base-256: the first byte's low seven bits are the top digits; later bytes shift in eight
      // bits each.
      long v = h[off] & 0x7f;
      for (int i = 1; i < len; i++)
        v = (v << 8) | (h[off + i] & 0xff);
      return v;
    }
    long v = 0;
    for (int i = off; i < off + len; i++) {
      byte c = h[i];
      if (c == 0 || c == ' ') {
        // Leading padding is skipped; padding after digits ends the number.
        if (v > 0)
          break;
        continue;
      }
      if (c < '0' || c > '7')
        break;
      v = v * 8 + (c - '0');
    }
    return v;
  }

  private static String cString(byte[] h, int off, int len) {
    int end = off;
    while (end < off + len && h[end] != 0)
      end++;
    return new String(h, off, end - off, StandardCharsets.UTF_8);
  }

  private static String trimNul(String s) {
    int i = s.indexOf('\0');
    return i >= 0 ? s.substring(0, i) : s;
  }

  /** Records are {@code "len key=value\n"}; the length counts itself. */
  private static List<String> parsePax(byte[] pax) {
    List<String> out = new ArrayList<>();
    int i = 0;
    while (i < pax.length) {
      int space = i;
      while (space < pax.length && pax[space] != ' ')
        space++;
      if (space >= pax.length)
        break;
      int len;
      try {
        // The decimal length prefix before the first space; anything unparsable ends the records.
        len = Integer.parseInt(new String(pax, i, space - i, StandardCharsets.US_ASCII));
      } catch (NumberFormatException e) {
        break;
      }
      if (len <= 0)
        break;
      // Clamped to the data so a length beyond it cannot overrun.
      int end = Math.min(pax.length, i + len); // the record as it declares itself...
      int valueEnd = end > space + 1 && pax[end - 1] == '\n' ? end - 1 : end; // ...minus the newline it carries, if it carries one
      out.add(new String(pax, space + 1, Math.max(0, valueEnd - space - 1), StandardCharsets.UTF_8));
      i = end;
    }
    return out;
  }
}
