package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

/**
 * Shared byte plumbing: size-capped reading, gunzip, SHA-256 and a binary check.
 *
 * <p>Nothing here throws an {@link FsError}; {@link #tooLarge} only builds one for callers
 * that choose to report it.</p>
 */
public final class Streams {

  public static final int BUFFER = 64 * 1024;

  private Streams() {
  }

  /** Thrown by a capped stream once it has produced more than its limit. */
  public static final class TooLarge extends IOException {
    public TooLarge(String message) {
      super(message);
    }
  }

  /** Gunzip, failing with {@link TooLarge} once the output passes {@code maxBytes}. */
  public static InputStream gunzip(InputStream raw, long maxBytes) throws IOException {
    // The cap counts decompressed bytes, so a small archive cannot expand without limit.
    return capped(new GZIPInputStream(raw, BUFFER), maxBytes);
  }

  /** Fail the stream once it has produced more than {@code maxBytes}. */
  public static InputStream capped(InputStream in, long maxBytes) {
    return new FilterInputStream(in) {
      private long seen;

      @Override
      public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is not counted.
        if (b >= 0)
          count(1);
        return b;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
          count(n);
        return n;
      }

      private void count(int n) throws TooLarge {
        seen += n;
        // Exactly maxBytes is allowed; the throw comes on the first byte past it.
        if (seen > maxBytes)
          throw new TooLarge("more than " + maxBytes + " bytes");
      }
    };
  }

  /** UTF-8, or {@code null} when the content cannot fit in {@code maxBytes}. */
  public static String readUtf8(InputStream in, long maxBytes) throws IOException {
    byte[] bytes = readAll(in, maxBytes);
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  /** All of it, or {@code null} when it cannot fit in {@code maxBytes}. */
  public static byte[] readAll(InputStream in, long maxBytes) throws IOException {
    // Starts small and grows only as data arrives, so a large limit does not allocate up front.
    ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(maxBytes, BUFFER));
    // One byte over the limit fits a read, so an oversized stream is detected even when maxBytes
    // is below one buffer; at least 1 keeps a limit of 0 readable.
    byte[] buf = new byte[(int) Math.min(BUFFER, Math.max(1, maxBytes + 1))];
    long total = 0;
    try {
      for (int n; (n = in.read(buf)) != -1; ) {
        total += n;
        // Stops as soon as the total passes the limit, without reading the rest.
        if (total > maxBytes)
          return null;
        out.write(buf, 0, n);
      }
    } catch (TooLarge e) {
      return null;
    }
    return out.toByteArray();
  }

  /** Every Java platform is required to provide SHA-256. */
  public static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is missing from this JVM", e);
    }
  }

  public static String sha256Of(Path file) throws IOException {
    MessageDigest digest = sha256();
    byte[] buf = new byte[BUFFER];
    try (InputStream in = Files.newInputStream(file)) {
      for (int n; (n = in.read(buf)) != -1; )
        digest.update(buf, 0, n);
    }
    return hex(digest.digest());
  }

  public static String sha256Of(byte[] bytes) {
    return hex(sha256().digest(bytes));
  }

  public static String hex(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    final char[] digits = "0123456789abcdef".toCharArray();
    for (int i = 0; i < bytes.length; i++) {
      // Masking after the shift undoes sign extension of negative bytes.
      out[i * 2] = digits[(bytes[i] >> 4) & 0xf];
      out[i * 2 + 1] = digits[bytes[i] & 0xf];
    }
    return new String(out);
  }

  /** The git heuristic: a NUL byte in the first 8000 bytes marks the content as binary. */
  public static boolean looksBinary(byte[] bytes, int length) {
    // length may be smaller than the array; only filled bytes are checked.
    int end = Math.min(length, 8000);
    for (int i = 0; i < end; i++)
      if (bytes[i] == 0)
        return true;
    return false;
  }

  public static boolean looksBinary(Path file) throws IOException {
    byte[] head = new byte[8000];
    int filled = 0;
    try (InputStream in = Files.newInputStream(file)) {
      // Reads until 8000 bytes or end of file, since one read may return fewer.
      for (int n; filled < head.length && (n = in.read(head, filled, head.length - filled)) != -1; )
        filled += n;
    }
    return looksBinary(head, filled);
  }

  /** The error for content over its size limit, naming what was too large. */
  static FsError tooLarge(String what) {
    return new FsError(FsResponsePayload.Code.TOO_LARGE, what);
  }
}
