package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Moves file bytes between this client and the bridge over HTTP, one ticket per transfer.
 *
 * <p>Every call carries the client token as a bearer credential.
 */
public final class HttpTransfer {

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** Read timeout: the longest wait for data, not a cap on the whole transfer. */
    private static final int IDLE_TIMEOUT_MS = 30_000;

    private final Supplier<String> base;
    private final Supplier<String> token;
    private final Throttle throttle;

    public HttpTransfer(Supplier<String> base, Supplier<String> token, Throttle throttle) {
        this.base = base;
        this.token = token;
        this.throttle = throttle;
    }

    public static String httpBase(String wsUrl) {
        String url = wsUrl.trim();
        if (url.startsWith("wss://")) {
            url = "https://" + url.substring(6);
        } else if (url.startsWith("ws://")) {
            url = "http://" + url.substring(5);
        }
        int scheme = url.indexOf("://");
        int slash = scheme >= 0 ? url.indexOf('/', scheme + 3) : -1;
        return slash >= 0 ? url.substring(0, slash) : url;
    }

    private HttpURLConnection open(String ticketPath, String method) throws IOException {
        // Only paths under /transfer/ are accepted, so the bearer token is sent only to transfer
        // endpoints.
        if (!ticketPath.startsWith("/transfer/")) {
            throw new IOException("Not a transfer ticket: " + ticketPath);
        }
        HttpURLConnection http = (HttpURLConnection) new URL(base.get() + ticketPath).openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout(CONNECT_TIMEOUT_MS);
        http.setReadTimeout(IDLE_TIMEOUT_MS);
        http.setUseCaches(false);
        // Redirects are not followed, so the Authorization header is never sent to another
        // location.
        http.setInstanceFollowRedirects(false);
        http.setRequestProperty("Authorization", "Bearer " + token.get());
        return http;
    }

    /** An open download; closing it closes the body and the connection. */
    public static final class Download implements AutoCloseable {
        public final InputStream body;
        public final long length;
        private final HttpURLConnection http;

        Download(HttpURLConnection http, InputStream body, long length) {
            this.http = http;
            this.body = body;
            this.length = length;
        }

        @Override
        public void close() {
            try {
                body.close();
            } catch (IOException ignored) {
                // The connection is dropped below either way.
            }
            http.disconnect();
        }
    }

    /** Open the ticket's download; a positive {@code from} requests the range starting at that byte. */
    public Download get(String ticketPath, long from) throws IOException {
        HttpURLConnection http = open(ticketPath, "GET");
        if (from > 0) {
            http.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int status = http.getResponseCode();
        // A ranged request must get back 206. Anything else, including a plain 200, would mean the
        // body starts at the wrong offset.
        if (from > 0 ? status != HttpURLConnection.HTTP_PARTIAL : status != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            throw new IOException("The bridge refused the transfer (HTTP " + status + ").");
        }
        return new Download(http, http.getInputStream(), http.getContentLengthLong());
    }

    /**
     * Stream the file's first {@code size} bytes to the ticket. Checks for cancellation
     * between chunks.
     *
     * @return the hex sha256 of the bytes sent; throws if the bridge rejects the upload.
     */
    public String put(String ticketPath, Path file, long size, AtomicBoolean cancelled)
        throws IOException, FsError {
        HttpURLConnection http = open(ticketPath, "PUT");
        http.setDoOutput(true);
        // Fixed-length mode streams the body without buffering it. The bytes written must equal
        // size exactly.
        http.setFixedLengthStreamingMode(size);
        http.setRequestProperty("Content-Type", "application/octet-stream");

        MessageDigest digest = Streams.sha256();
        byte[] buf = new byte[Streams.BUFFER];
        long sent = 0;
        long sinceBreath = 0;
        try (InputStream in = Files.newInputStream(file);
             OutputStream out = http.getOutputStream()) {
            int n;
            // Never reads past size, even if the file has grown since it was measured.
            while (sent < size && (n = in.read(buf, 0, (int) Math.min(buf.length, size - sent))) != -1) {
                // Cancellation is checked only after each read, so up to one 64 KiB chunk is read
                // before the transfer stops.
                if (cancelled != null && cancelled.get()) {
                    http.disconnect();
                    throw new FsError(FsResponsePayload.Code.IO_ERROR, "The transfer was cancelled.");
                }
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                sent += n;
                // Yield to the throttle every megabyte.
                sinceBreath += n;
                if (sinceBreath >= 1024 * 1024) {
                    sinceBreath = 0;
                    throttle.breathe();
                }
            }
            // A file that shrank would leave the fixed-length body short, so the transfer is
            // aborted.
            if (sent != size) {
                http.disconnect();
                throw new FsError(FsResponsePayload.Code.IO_ERROR, "The file shrank while it was being sent.");
            }
        }
        int status = http.getResponseCode();
        http.disconnect();
        if (status < 200 || status >= 300) {
            throw new IOException("The bridge refused the transfer (HTTP " + status + ").");
        }
        return Streams.hex(digest.digest());
    }
}
