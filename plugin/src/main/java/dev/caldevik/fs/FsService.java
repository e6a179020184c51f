/*
 * Accepts file requests as a request id plus a JSON payload, puts each on one of three bounded
 * thread pools by operation kind, and on that worker parses the arguments and calls FsOps, Walker,
 * Grep, HttpTransfer or Extractor. Every handled request ends in exactly one respond call: a
 * refusal, a BUSY rejection, a success or a mapped error. The running map links each in-flight
 * request id to a cancel flag that is passed into the operation, so a later cancel request or
 * shutdown can set it. transfersActive and the pool queue lengths feed health().
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsCancelArgs;
import dev.caldevik.models.FsEmptyResult;
import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsPullResult;
import dev.caldevik.models.FsPushResult;
import dev.caldevik.models.FsReadResult;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.models.FsWriteResult;
import dev.caldevik.models.PluginHealthPayload;
import dev.caldevik.shadow.gson.Gson;
import dev.caldevik.shadow.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The plugin's file-access brain: dispatches socket requests to the
 * operation classes, bounds them with the {@link Throttle}, tracks cancel
 * flags, collects health, and sweeps leftovers.
 *
 * <p>It has NO transport knowledge: ops arrive as (requestId, payload) and
 * answers leave through a {@link Reply}.
 *
 * <p>Work runs on THREE dedicated pools so heavy work can't starve stat/list:
 * quick for cheap metadata, a search pool for walk/grep, and a transfer pool
 * for pull/push/extract.
 */
public final class FsService {
    /** A marker type so {@link #onWorkerThread()} can tell these ours. */
    private static final class Worker extends Thread {
        /**
         * Adds no behaviour; only its type matters, because onWorkerThread tests the current
         * thread with instanceof.
         */
        Worker(Runnable r, String name) { super(r, name); }
    }

    /**
     * True when the current thread belongs to the plugin's own pools.
     */
    public static boolean onWorkerThread() {
        // Every thread made by pool() is a Worker, so this is true on any of the three pools and
        // false on any thread created elsewhere.
        return Thread.currentThread() instanceof Worker;
    }

    /** Where handlers send their answers. */
    public interface Reply {
        /**
         * Called once per request handled: by handle for refusals, cancels and rejections, and by
         * run for every other outcome.
         */
        void respond(FsResponsePayload response);
        /**
         * Only pull and extract send progress, always from the worker thread and always before
         * that request's respond call.
         */
        void progress(FsProgressPayload update);
    }

    /**
     * The quick pool stays at two threads whatever the core count. With both threads busy and 32
     * tasks queued, the next quick request is rejected and answered BUSY.
     */
    private static final int QUICK_THREADS = 2, QUICK_QUEUE = 32;
    /**
     * Transfer work allows the fewest waiting tasks: with two transfer threads, at most six
     * transfers sit in that pool at once, and a seventh gets BUSY.
     */
    private static final int SEARCH_QUEUE = 16, TRANSFER_QUEUE = 4;
    /** Minimum spacing between pull progress frames. */
    private static final long PULL_PROGRESS_EVERY_MS = 500;

    private final Logger log;
    private final Gson gson;
    /**
     * Kept only for health(); NONE means no tick source, so TPS is reported as null.
     */
    private final ServerLoad.Ticks ticks;
    /**
     * Fixed at construction. When false, handle refuses every request, cancel included, before
     * looking at the op.
     */
    private final boolean enabled;
    private final PathJail jail;
    private final Throttle throttle;
    private final FsOps ops;
    private final Walker walker;
    private final Grep grep;
    private final HttpTransfer http;
    private final Extractor extractor;

    private final ThreadPoolExecutor quickPool, searchPool, transferPool;
    /**
     * Holds an entry only while a task is actually running. A repeated request id replaces the
     * earlier entry, and a cancel then reaches only the newest flag.
     */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();
    /**
     * Counts running transfer-pool tasks only; queued transfers are not included.
     */
    private final AtomicInteger transfersActive = new AtomicInteger();

    public FsService(Logger log, Gson gson, Path root,
                     ServerLoad.Ticks ticks, ServerLoad.MainThread main,
                     boolean enabled,
                     java.util.function.Supplier<String> bridgeHttpBase,
                     java.util.function.Supplier<String> token) throws java.io.IOException {
        this.log = log;
        this.gson = gson;
        this.ticks = ticks;
        this.enabled = enabled;
        this.jail = new PathJail(root);
        // When access is off, no ServerLoad is built and a no-op Throttle is used, which is
        // harmless because handle refuses everything anyway.
        this.throttle = enabled
                ? new Throttle(new ServerLoad(ticks, main), log)
                : Throttle.none();
        // All operation objects share one jail and one throttle, so each of them resolves paths
        // against the same root and is bounded by the same limits.
        this.ops = new FsOps(jail, throttle);
        this.walker = new Walker(jail, throttle);
        this.grep = new Grep(jail, walker, throttle);
        this.http = new HttpTransfer(bridgeHttpBase, token, throttle);
        this.extractor = new Extractor(jail, throttle);

        // Example: on a 2-core machine the search and transfer pools get one thread each; on 4
        // cores they get two each.
        int heavy = throttle.cores() <= 2 ? 1 : 2;
        this.quickPool = pool("caldevik-fs", QUICK_THREADS, QUICK_QUEUE);
        this.searchPool = pool("caldevik-search", heavy, SEARCH_QUEUE);
        this.transferPool = pool("caldevik-transfer", heavy, TRANSFER_QUEUE);
    }

    /**
     * Core and maximum sizes are equal, so the pool never grows past threads. AbortPolicy makes
     * execute throw RejectedExecutionException once the queue is full, which handle turns into
     * BUSY.
     */
    private static ThreadPoolExecutor pool(String name, int threads, int queue) {
        // A per-pool counter gives thread names such as caldevik-search-1 and caldevik-search-2.
        AtomicInteger n = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Worker(r, name + "-" + n.incrementAndGet());
            // Daemon threads don't keep the JVM alive at shutdown, and minimum priority asks the
            // scheduler to favour the server's own threads.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        };
        return new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue), factory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    public boolean enabled() { return enabled; }

    public PathJail jail() { return jail; }

    /**
     * Routes one request onto the right pool; rejections become
     * {@code BUSY} replies.
     */
    public void handle(String requestId, JsonObject payload, Reply reply) {
        // A missing op becomes the empty string, which reaches the default case in dispatch and
        // gets UNSUPPORTED. Missing or non-object args become an empty object, so Gson builds an
        // argument object with default fields.
        String op = payload.has("op") ? payload.get("op").getAsString() : "";
        JsonObject args = payload.has("args") && payload.get("args").isJsonObject()
                ? payload.getAsJsonObject("args") : new JsonObject();

        if (!enabled) {
            reply.respond(FsService.error(requestId, FsResponsePayload.Code.DISABLED,
                    "File access through the plugin is turned off on this server (file-access in config.yml)."));
            return;
        }

        // Cancel never queues: it flips the flag of the wrapped in-flight op.
        if (op.equals("cancel")) {
            // An unknown or already finished id gives a null flag, and the reply is still ok, so
            // repeating a cancel is harmless.
            FsCancelArgs cancel = gson.fromJson(args, FsCancelArgs.class);
            AtomicBoolean flag = running.get(cancel.getRequestId());
            if (flag != null) flag.set(true);
            reply.respond(FsService.ok(requestId, new FsEmptyResult()));
            return;
        }

        // Read and write count as transfers only when they carry ticketPath, meaning the body
        // moves over HTTP; inline reads and writes stay on the quick pool.
        boolean moves = op.equals("pull") || op.equals("push") || op.equals("extract")
                || ((op.equals("read") || op.equals("write")) && args.has("ticketPath"));
        // A recursive delete can touch a whole tree, so it shares the search pool instead of
        // blocking the quick one.
        boolean searches = op.equals("walk") || op.equals("grep")
                || (op.equals("delete") && flag(args, "recursive"));

        // The transfer check wins first; anything that is neither a transfer nor a search,
        // including an unknown op, goes to the quick pool.
        ThreadPoolExecutor pool = moves ? transferPool : searches ? searchPool : quickPool;
        try {
            // The cancel flag is only registered when the task starts, so cancelling a request
            // still in the queue finds no flag and has no effect on it.
            pool.execute(() -> run(requestId, op, args, moves, reply));
        } catch (RejectedExecutionException e) {
            reply.respond(FsService.error(requestId, FsResponsePayload.Code.BUSY,
                    "The server is already busy with Caldevik file work. Try again in a moment."));
        }
    }

    /**
     * False when the key is absent or holds an object or array, so only a primitive value is read
     * as a boolean.
     */
    private static boolean flag(JsonObject args, String key) {
        return args.has(key) && args.get(key).isJsonPrimitive() && args.get(key).getAsBoolean();
    }

    private void run(String requestId, String op, JsonObject args,
                     boolean moves, Reply reply) {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The flag is registered before any work starts, so a cancel arriving during dispatch can
        // always find it.
        running.put(requestId, cancelled);
        if (moves) transfersActive.incrementAndGet();
        throttle.begin();
        try {
            // Whatever dispatch returns becomes the result of the ok reply; it must be
            // serialisable by the reply side.
            Object result = dispatch(requestId, op, args, cancelled, reply);
            reply.respond(FsService.ok(requestId, result));
        } catch (FsError e) {
            reply.respond(FsService.error(requestId, e.code(), e.getMessage()));
        } catch (IOException e) {
            reply.respond(FsService.error(requestId, FsResponsePayload.Code.IO_ERROR, e.getMessage()));
        } catch (Deadline.Expired e) {
            reply.respond(FsService.error(requestId, FsResponsePayload.Code.INTERNAL,
                    "The operation ran out of time on the server."));
        } catch (Throwable t) {
            // Never drop a reply.
            log.log(Level.WARNING, "[Caldevik] File operation " + op + " failed unexpectedly", t);
            reply.respond(FsService.error(requestId, FsResponsePayload.Code.INTERNAL,
                    "The plugin hit an unexpected error: " + t.getClass().getSimpleName()));
        } finally {
            // The finally block always undoes the three steps taken before try, so the transfer
            // count and the map stay correct on every outcome.
            throttle.end();
            running.remove(requestId);
            if (moves) transfersActive.decrementAndGet();
        }
    }

    private Object dispatch(String requestId, String op, JsonObject args,
                            AtomicBoolean cancelled, Reply reply) throws FsError, IOException {
        // Each case parses args into its own model class with Gson and returns the result object;
        // void operations return an empty result.
        switch (op) {
            case "stat":
                return ops.stat(gson.fromJson(args, dev.caldevik.models.FsStatArgs.class).getPath());
            case "list": {
                dev.caldevik.models.FsListArgs a = gson.fromJson(args, dev.caldevik.models.FsListArgs.class);
                return ops.list(a.getPath(), a.getCursor().intValue(), a.getMaxEntries().intValue(),
                        a.getMaxBytes());
            }
            case "readLines": {
                dev.caldevik.models.FsReadLinesArgs a = gson.fromJson(args, dev.caldevik.models.FsReadLinesArgs.class);
                return ops.readLines(a.getPath(), a.getOffset(), a.getLimit(), a.getMaxLineChars().intValue(),
                        a.getMaxBytes(), Boolean.TRUE.equals(a.getGzip()));
            }
            case "read":
                return read(gson.fromJson(args, dev.caldevik.models.FsReadArgs.class), cancelled);
            case "write":
                return write(gson.fromJson(args, dev.caldevik.models.FsWriteArgs.class), cancelled);
            case "rename": {
                dev.caldevik.models.FsRenameArgs a = gson.fromJson(args, dev.caldevik.models.FsRenameArgs.class);
                ops.rename(a.getFrom(), a.getTo(), Boolean.TRUE.equals(a.getMkdirs()));
                return new dev.caldevik.models.FsEmptyResult();
            }
            case "delete": {
                dev.caldevik.models.FsDeleteArgs a = gson.fromJson(args, dev.caldevik.models.FsDeleteArgs.class);
                ops.delete(a.getPath(), Boolean.TRUE.equals(a.getRecursive()));
                return new dev.caldevik.models.FsEmptyResult();
            }
            case "mkdir":
                ops.mkdir(gson.fromJson(args, dev.caldevik.models.FsMkdirArgs.class).getPath());
                return new dev.caldevik.models.FsEmptyResult();
            case "walk": {
                dev.caldevik.models.FsWalkArgs a = gson.fromJson(args, dev.caldevik.models.FsWalkArgs.class);
                // Patterns are checked before the walk starts, so a bad include or exclude fails
                // at once with INVALID_PATTERN instead of partway through a tree.
                compileOrRefuse(a);
                return walker.walk(a, Deadline.in(a.getDeadlineMs()));
            }
            case "grep": {
                dev.caldevik.models.FsGrepArgs a = gson.fromJson(args, dev.caldevik.models.FsGrepArgs.class);
                compileOrRefuse(a.getWalk());
                return grep.grep(a);
            }
            case "pull":
                // Progress payloads are built with no request id, so this callback stamps it
                // before forwarding to the reply.
                return pull(gson.fromJson(args, dev.caldevik.models.FsPullArgs.class), cancelled, p -> {
                    p.setRequestId(requestId);
                    reply.progress(p);
                });
            case "push":
                return push(gson.fromJson(args, dev.caldevik.models.FsPushArgs.class), cancelled);
            case "extract":
                return extractor.extract(gson.fromJson(args, dev.caldevik.models.FsExtractArgs.class),
                        cancelled, p -> {
                            p.setRequestId(requestId);
                            reply.progress(p);
                        });
            default:
                throw new FsError(FsResponsePayload.Code.UNSUPPORTED,
                        "This plugin doesn't know how to " + op + ".");
        }
    }

    /**
     * Compiles only to validate; the compiled patterns are discarded. A null include is skipped,
     * while the exclude list is iterated directly.
     */
    private static void compileOrRefuse(dev.caldevik.models.FsWalkArgs a) throws FsError {
        try {
            if (a.getInclude() != null) Pattern.compile(a.getInclude());
            for (String e : a.getExclude()) Pattern.compile(e);
        } catch (PatternSyntaxException e) {
            throw new FsError(FsResponsePayload.Code.INVALID_PATTERN,
                    "That glob can't be used on this server: " + e.getDescription());
        }
    }

    /**
     * Chooses from file metadata: a missing file gives a not-found result; a directory is reported
     * with its size; a file over maxBytes or over inlineMax without a ticket is only flagged; an
     * over-inline file with a ticket is uploaded over HTTP; anything else is returned inline as
     * Base64. Example: with inlineMax 65536 and maxBytes 8388608, a 1048576-byte file with a
     * ticket is uploaded, and the same file without a ticket is flagged.
     */
    private FsReadResult read(dev.caldevik.models.FsReadArgs a, AtomicBoolean cancelled)
            throws FsError, IOException {
        Path file = jail.resolve(a.getPath());

        // Decide the path from metadata first so an over-cap file is never read.
        java.nio.file.attribute.BasicFileAttributes attrs;
        try {
            attrs = java.nio.file.Files.readAttributes(file,
                    java.nio.file.attribute.BasicFileAttributes.class);
        } catch (java.nio.file.NoSuchFileException e) {
            return new FsReadResult(false, null, 0d, null, null,
                    null, null, null, null);
        }
        if (attrs.isDirectory()) {
            return new FsReadResult(true, true, (double) attrs.size(), null, null,
                    null, null, null, null);
        }
        long size = attrs.size();

        if (size > a.getMaxBytes()) {
            return new FsReadResult(true, false, (double) size, null, null,
                    null, true, null, null);
        }
        if (size > a.getInlineMax()) {
            if (a.getTicketPath() == null) {
                return new FsReadResult(true, false, (double) size, null, null,
                        null, null, true, null);
            }
            // Binary detection reads from the file itself because the body is never loaded into
            // memory on this path.
            boolean binary = Streams.looksBinary(file);
            String sha = http.put(a.getTicketPath(), file, size, cancelled);
            return new FsReadResult(true, false, (double) size, sha, binary,
                    null, null, null, true);
        }
        // Size and hash come from the bytes actually read, not from the earlier attribute size, so
        // the reply matches the data it carries even if the file changed in between.
        byte[] bytes = ops.readSmall(file, a.getPath(), a.getInlineMax());
        return new FsReadResult(true, false, (double) bytes.length, Streams.sha256Of(bytes),
                Streams.looksBinary(bytes, bytes.length),
                Base64.getEncoder().encodeToString(bytes), null, null, null);
    }

    private FsWriteResult write(dev.caldevik.models.FsWriteArgs a, AtomicBoolean cancelled)
            throws FsError {
        // The size comes straight from the arguments and is passed to FsOps.write along with both
        // hashes for checking there.
        long size = a.getSize();
        FsOps.Source source;
        if (a.getTicketPath() != null) {
            // Ticket writes stream from the bridge with no progress callback, unlike pull.
            source = download(a.getTicketPath(), size, null);
        } else {
            // The body is decoded once; a null body becomes an empty array. The source returns a
            // fresh stream over the same bytes on each call.
            byte[] bytes = Base64.getDecoder().decode(a.getBase64() == null ? "" : a.getBase64());
            source = () -> new java.io.ByteArrayInputStream(bytes);
        }
        FsOps.Written w = ops.write(a.getPath(), source, size, a.getSha256(), a.getExpectSha256(),
                Boolean.TRUE.equals(a.getExpectAbsent()), Boolean.TRUE.equals(a.getMkdirs()), cancelled);
        return new FsWriteResult(w.created, w.unchanged);
    }

    private FsPullResult pull(dev.caldevik.models.FsPullArgs a, AtomicBoolean cancelled,
                              java.util.function.Consumer<FsProgressPayload> progress) throws FsError {
        final long size = a.getSize();
        // A one-element array gives the lambda mutable state. Because it starts at 0, the first
        // chunk always reports; after that at most one frame goes out per 500 ms.
        final long[] lastProgress = {0};
        LongConsumer onBytes = read -> {
            long now = System.currentTimeMillis();
            if (now - lastProgress[0] < PULL_PROGRESS_EVERY_MS) return;
            lastProgress[0] = now;
            // Example: size 2000 and read 500 give 25. Math.min caps the value at 100 if more
            // bytes arrive than announced, and a size of 0 or less sends no percentage.
            Long percent = size > 0 ? Math.min(100, read * 100 / size) : null;
            progress.accept(new FsProgressPayload(null, 0L, (double) read, percent, null, null, null));
        };
        FsOps.Written w = ops.write(a.getPath(), download(a.getTicketPath(), size, onBytes),
                size, a.getSha256(), a.getExpectSha256(), Boolean.TRUE.equals(a.getExpectAbsent()),
                Boolean.TRUE.equals(a.getMkdirs()), cancelled);
        // Size and hash are those FsOps reports for the data written, not the values requested.
        return new FsPullResult((double) w.bytes, w.sha256, w.created);
    }

    /**
     * Streams a ticket body from the bridge, resuming once from the current
     * offset if the connection breaks.
     */
    private FsOps.Source download(String ticketPath, long size, LongConsumer onBytes) {
        // Each call of the source returns a new stream, and the field initializer opens the
        // connection at offset 0 as soon as that stream is created.
        return () -> new InputStream() {
            private HttpTransfer.Download current = open(0);
            private long read;
            private int resumes;

            private HttpTransfer.Download open(long from) throws IOException {
                HttpTransfer.Download d = http.get(ticketPath, from);
                // A negative size or announced length means unknown and skips the check. Example:
                // size 1000 resumed from offset 400 must announce 600 bytes or the stream fails.
                if (size >= 0 && d.length >= 0 && d.length != size - from) {
                    d.close();
                    throw new IOException("The bridge announced " + d.length + " bytes, not "
                            + (size - from) + ".");
                }
                return d;
            }

            @Override
            public int read() throws IOException {
                // Single-byte reads go through the bulk read, so counting and resuming stay in one
                // place.
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    try {
                        int n = current.body.read(b, off, len);
                        // Only positive reads advance the count; 0 and end-of-stream are passed
                        // through unchanged.
                        if (n > 0) {
                            read += n;
                            if (onBytes != null) onBytes.accept(read);
                        }
                        return n;
                    } catch (IOException e) {
                        // At most one resume per stream, and none once the declared size has been
                        // reached; with an unknown size the single resume is always allowed. It
                        // resumes at the delivered byte count, so no byte is repeated or skipped.
                        if (resumes < 1 && (size < 0 || read < size)) {
                            resumes++;
                            current.close();
                            current = open(read);
                            continue;
                        }
                        throw e;
                    }
                }
            }

            @Override
            public void close() { current.close(); }
        };
    }

    private FsPushResult push(dev.caldevik.models.FsPushArgs a, AtomicBoolean cancelled)
            throws FsError, IOException {
        Path file = jail.resolve(a.getPath());
        long size = ops.regularFileSize(file, a.getPath());
        // The limit is checked before any upload, so an over-limit file is never sent.
        if (size > a.getMaxBytes()) {
            throw Streams.tooLarge(a.getPath() + " is " + size + " bytes, over the "
                    + a.getMaxBytes().longValue() + " byte limit.");
        }
        String sha = http.put(a.getTicketPath(), file, size, cancelled);
        return new FsPushResult((double) size, sha);
    }

    private static FsResponsePayload ok(String requestId, Object result) {
        // Success replies carry a result and no code or message; error replies are the reverse.
        return new FsResponsePayload(requestId, true, null, null, result);
    }

    private static FsResponsePayload error(String requestId, FsResponsePayload.Code code, String message) {
        return new FsResponsePayload(requestId, false, code, message, null);
    }

    /**
     * Indexed by throttle.takePressure(), read as 0, 1 or 2 in this order.
     */
    private static final PluginHealthPayload.Pressure[] PRESSURE = {
            PluginHealthPayload.Pressure.NONE,
            PluginHealthPayload.Pressure.MODERATE,
            PluginHealthPayload.Pressure.HIGH
    };

    public PluginHealthPayload health() {
        Runtime rt = Runtime.getRuntime();
        return new PluginHealthPayload(
                ticks == ServerLoad.Ticks.NONE ? null : ticks.tps(),
                (double) ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)),
                (double) (rt.maxMemory() / (1024 * 1024)),
                (long) (quickPool.getQueue().size() + searchPool.getQueue().size()),
                (long) transfersActive.get(),
                // Pressure only means something while ops run through the
                // throttle, so it is left out when file access is off.
                enabled ? PRESSURE[throttle.takePressure()] : null);
    }

    /**
     * shutdownNow interrupts running workers and discards queued tasks, which then never respond.
     * The three waits add up to at most two seconds.
     */
    public void shutdown() {
        // Cancel stragglers so big copies stop on the next chunk.
        for (AtomicBoolean flag : running.values()) flag.set(true);
        throttle.shutdown();
        quickPool.shutdownNow();
        searchPool.shutdownNow();
        transferPool.shutdownNow();
        try {
            quickPool.awaitTermination(1, TimeUnit.SECONDS);
            searchPool.awaitTermination(500, TimeUnit.MILLISECONDS);
            transferPool.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Removes unfinished temporary files from the jail root, plugins/ and
     * {@code .caldevik/} in the background.
     */
    public void sweepLeftovers() {
        // Runs on the quick pool, so a full quick queue makes execute throw
        // RejectedExecutionException to the caller.
        quickPool.execute(() -> {
            Path root = jail.root();
            int removed = FsOps.sweepParts(root, 1)
                    + FsOps.sweepParts(root.resolve("plugins"), 4)
                    + FsOps.sweepParts(root.resolve(".caldevik"), 5);
            // The three removal counts are summed, and nothing is logged when none were removed.
            if (removed > 0) log.info("[Caldevik] Removed " + removed + " unfinished temporary file(s).");
        });
    }
}
