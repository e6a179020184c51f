package dev.caldevik.fs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A line reader that keeps a bounded buffer with a line's true length.
 *
 * <p>Decodes UTF-8, replacing malformed input, and ends lines at LF. It reads runs of
 * characters into a buffer rather than one character per call.
 */
public final class LineReader implements Closeable {

    private final Reader in;
    private final int keepChars;
    private final char[] buf = new char[16_384];
    private int pos, len;
    private boolean eof, done;
    private final StringBuilder line = new StringBuilder();
    private long lineLength;

    public LineReader(InputStream stream, int keepChars) {
        this.in = new InputStreamReader(
            stream,
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
        );
        this.keepChars = keepChars;
    }

    /** Read the next line. Returns false only at end of file. */
    public boolean next() throws IOException {
        if (done) return false;
        line.setLength(0);
        lineLength = 0;
        while (true) {
            // Once end of file is reached it stays reached, so the reader is never asked for more
            // after it returns -1.
            if (pos >= len && (eof || !fill())) {
                done = true;
                // An empty final piece after a trailing LF is not returned as a line. A genuinely
                // empty last line with no LF is also dropped.
                return lineLength > 0;   // a final unterminated line still returns
            }
            int start = pos;
            while (pos < len && buf[pos] != '\n') {
                pos++;
            }
            append(start, pos);
            if (pos < len) {   // terminator found
                pos++;
                return true;
            }
        }
    }

    private void append(int from, int to) {
        int n = to - from;
        lineLength += n;
        // Characters past keepChars still count toward lineLength but are not stored.
        int room = keepChars - line.length();
        if (room > 0) {
            line.append(buf, from, Math.min(n, room));
        }
    }

    private boolean fill() throws IOException {
        int n = in.read(buf, 0, buf.length);
        // A read of 0 is treated as end of file as well.
        if (n <= 0) {
            eof = true;
            return false;
        }
        pos = 0;
        len = n;
        return true;
    }

    /** The current line, clipped to the bound. */
    public String text() {
        return line.toString();
    }

    /** The current line without the copy {@link #text()} makes. Valid only until the next call. */
    public CharSequence chars() {
        return line;
    }

    /** The current line's true length, including any clipped remainder. */
    public long length() {
        return lineLength;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
