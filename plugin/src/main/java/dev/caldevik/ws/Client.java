package dev.caldevik.ws;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Platform;
import dev.caldevik.core.ServerEnvironment;
import dev.caldevik.fs.FsService;
import dev.caldevik.models.ExecuteCommandPayload;
import dev.caldevik.models.ExecuteCommandResponsePayload;
import dev.caldevik.models.FetchLogsRequestPayload;
import dev.caldevik.models.FetchLogsResponsePayload;
import dev.caldevik.models.FsProgressPayload;
import dev.caldevik.models.FsResponsePayload;
import dev.caldevik.models.GetServerEnvironmentResponsePayload;
import dev.caldevik.models.GetServerStatusResponsePayload;
import dev.caldevik.models.ListPluginsRequestPayload;
import dev.caldevik.models.ListPluginsResponsePayload;
import dev.caldevik.models.MessageEnvelope;
import dev.caldevik.shadow.gson.Gson;
import dev.caldevik.shadow.gson.GsonBuilder;
import dev.caldevik.shadow.gson.JsonArray;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.shadow.websocket.WebSocket;
import dev.caldevik.shadow.websocket.WebSocketImpl;
import dev.caldevik.shadow.websocket.client.WebSocketClient;
import dev.caldevik.shadow.websocket.drafts.Draft_6455;
import dev.caldevik.shadow.websocket.handshake.ServerHandshake;
import dev.caldevik.shadow.websocket.protocols.Protocol;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class Client extends WebSocketClient {
    private final CaldevikCore core;
    private final Platform platform;
    private final Logger log;
    private final Gson gson;
    private final String token;
    private final Reconnect reconnect = new Reconnect();
    private volatile boolean isShuttingDown = false;

    // WebSocket tuning. MAX_FRAME_BYTES is the inbound frame cap and
    // MAX_RESPONSE_BYTES the byte cap on any outbound message we build.
    // SEND_QUEUE_MAX is how much may sit in the outbound queue before a
    // worker thread waits (at most SEND_WAIT_MS) for it to drain;
    // HEALTH_QUEUE_MAX is the smaller limit above which health beats are
    // dropped.
    private static final int MAX_FRAME_BYTES = 1 << 20;
    private static final int MAX_RESPONSE_BYTES = 900 * 1024;
    private static final long SEND_QUEUE_MAX = 2 * 1024 * 1024;
    private static final long SEND_WAIT_MS = 30_000;
    private static final long HEALTH_QUEUE_MAX = 64 * 1024;

    private final FsService fs;
    private final String instanceId;

    public Client(URI serverUri, String token, CaldevikCore core) {
        super(
                serverUri,
                new Draft_6455(
                        Collections.emptyList(),
                        Collections.singletonList(new Protocol("")),
                        MAX_FRAME_BYTES
                )
        );
        this.core = core;
        this.platform = core.platform();
        this.log = platform.logger();
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
        this.token = token;
        this.fs = core.files();
        this.instanceId = core.instanceId();

        // Connection-loss detection runs at a 30 s interval (the library's ping check).
        setConnectionLostTimeout(30);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        JsonObject authMessage = new JsonObject();
        authMessage.addProperty("type", "auth");
        authMessage.addProperty("token", token);
        authMessage.addProperty("pluginVersion", platform.pluginVersion());
        authMessage.addProperty("platform", platform.id());
        JsonArray capabilities = new JsonArray();
        if (fs != null && fs.enabled()) {
            capabilities.add("fs.v1");
            capabilities.add("transfer.v1");
            capabilities.add("extract.v1");
            capabilities.add("pull-progress.v1");
            // The jail root is sent only when file access is enabled, together with the fs
            // capabilities.
            authMessage.addProperty("root", fs.jail().root().toString());
        }
        authMessage.add("capabilities", capabilities);
        // instanceId is left out entirely when null, rather than sent as JSON null.
        if (instanceId != null) authMessage.addProperty("instanceId", instanceId);
        authMessage.addProperty("os",
                System.getProperty("os.name", "")
                        + " " + System.getProperty("os.arch", ""));
        send(authMessage.toString());
        log.info("[Caldevik] Handshake established, authenticating...");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        log.severe("[Caldevik] Disconnected (" + code + "): " + reason);
        // The pending flag is cleared before scheduling. Otherwise a close that follows a
        // reconnect started by the timer would find pending still set and never schedule another
        // attempt.
        reconnect.clearPending();
        if (!isShuttingDown) {
            scheduleReconnect();
        }
    }

    @Override
    public void onError(Exception ex) {
        log.severe("WebSocket Error: " + ex.getMessage());
    }

    @Override
    public void onMessage(String message) {
        try {
            // First, parse the raw message to check for auth response
            JsonObject rawJson = JsonParser.parseString(message).getAsJsonObject();

            // Any message that has a "type" field is taken as the auth reply. Anything other than
            // auth_success is logged as a failure and not processed further.
            if (rawJson.has("type")) {
                String value = rawJson.get("type").getAsString();
                if (value.equalsIgnoreCase("auth_success")) {
                    // Backoff is cleared only after auth succeeds, not on open. A server that
                    // accepts the socket but rejects the token therefore keeps growing the delay.
                    reconnect.reset(); // reset backoff once fully authenticated
                    log.info("[Caldevik] Connected and authenticated.");
                } else {
                    log.severe("[Caldevik] Authentication failed — check your token in config.yml");
                }
                return;
            }

            // If not an auth message, proceed with the regular envelope
            MessageEnvelope envelope = gson.fromJson(rawJson, MessageEnvelope.class);
            JsonObject rawPayload = rawJson.getAsJsonObject("payload");

            // A missing "action" throws here and is caught and logged below. No response is sent
            // for that message.
            String action = rawJson.get("action").getAsString();
            switch (action) {
                case "EXECUTE_COMMAND":
                    handleExecuteCommand(envelope, gson.fromJson(rawPayload, ExecuteCommandPayload.class));
                    break;
                case "FETCH_LOGS_REQUEST":
                    handleFetchLogs(envelope, rawPayload);
                    break;
                case "GET_SERVER_STATUS_REQUEST":
                    handleGetServerStatus(envelope);
                    break;
                case "LIST_PLUGINS_REQUEST":
                    handleListPlugins(envelope, rawPayload);
                    break;
                case "GET_SERVER_ENVIRONMENT_REQUEST":
                    handleGetServerEnvironment(envelope);
                    break;
                case "FS_REQUEST":
                    handleFsRequest(envelope, rawPayload);
                    break;
                default:
                    log.warning("Received unknown action: " + action);
                    break;
            }
        } catch (Exception e) {
            log.severe("Failed to handle incoming message: " + e);
        }
    }

    private void handleExecuteCommand(MessageEnvelope envelope, ExecuteCommandPayload payload) {
        // Output lines may come in on another thread. The list is synchronized, and the copy below
        // takes its lock so it cannot race with a late add.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        // How long to keep collecting command output; 500 ms unless the
        // request names its own capture time.
        long captureMillis = payload.getCaptureSeconds() != null
                ? Math.round(payload.getCaptureSeconds().doubleValue() * 1000d)
                : 500L;

        CompletableFuture<?> ran;
        if (payload.getRunAsConsole()) {
            try {
                ran = platform.runCommand(payload.getCommand(), messages::add);
            } catch (RuntimeException e) {
                CompletableFuture<Void> failed = new CompletableFuture<>();
                failed.completeExceptionally(e);
                ran = failed;
            }
        } else {
            // When runAsConsole is false nothing is run, and the reply (after the capture delay)
            // always carries an empty output list.
            ran = CompletableFuture.completedFuture(null);
        }

        // Only answer once the command has actually run, then give its output
        // `captureMillis` to arrive.
        ran.whenComplete((result, error) -> {
            if (error != null) {
                log.warning("[Caldevik] Command failed: " + payload.getCommand() + " (" + error + ")");
            }
            // The reply is sent even when the command failed, with whatever output had arrived, so
            // every request gets exactly one answer.
            core.schedule(() -> {
                List<String> captured;
                synchronized (messages) {
                    captured = new ArrayList<>(messages);
                }
                sendResponse(MessageEnvelope.Action.EXECUTE_COMMAND_RESPONSE, new ExecuteCommandResponsePayload(envelope.getMessageId(), captured));
            }, captureMillis, TimeUnit.MILLISECONDS);
        });
    }

    private void handleFetchLogs(MessageEnvelope envelope, JsonObject rawPayload) {
        FetchLogsRequestPayload payload = gson.fromJson(rawPayload, FetchLogsRequestPayload.class);

        // The last `tail` lines of the server's log file (at most 10 000),
        // skipping the first `head` of them.
        int tail = Math.toIntExact(Math.max(0L, Math.min(10_000L, payload.getTail().longValue())));
        int head = Math.toIntExact(Math.max(0L, payload.getHead().longValue()));

        List<String> logSlice = new ArrayList<>();
        try {
            List<String> last = tailLines(platform.latestLog(), tail);
            // Head counts from the oldest of the returned lines. With 100 lines and head = 30,
            // lines 31 to 100 are sent.
            if (head < last.size()) logSlice = new ArrayList<>(last.subList(head, last.size()));
        } catch (IOException e) {
            log.warning("Failed to read the server log: " + e.getMessage());
        }

        FetchLogsResponsePayload respPayload = new FetchLogsResponsePayload(envelope.getMessageId(), logSlice);
        sendResponse(MessageEnvelope.Action.FETCH_LOGS_RESPONSE, respPayload);
    }

    // The last maxLines lines of a file, without reading the whole thing: it
    // walks backwards in 64 KiB blocks until it has enough lines, reached
    // the start or scanned 4 MiB. Long lines get cut and the batch has a
    // size cap, keeping the newest lines when the two conflict.
    private static final int LOG_MAX_BYTES = 256 * 1024;
    private static final int LOG_LINE_CHARS = 2000;

    static List<String> tailLines(Path file, int maxLines) throws IOException {
        // A tail of zero or less returns an empty list without opening the file.
        if (maxLines <= 0) return new ArrayList<>();
        final int chunk = 65536;
        // Cap how far back we look.
        final long maxScan = (long) chunk * 64;

        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            long end = raf.length();
            long start = end;
            int newlines = 0;
            byte[] buf = new byte[chunk];

            // The loop keeps reading until it has seen more than maxLines newlines. That leaves
            // maxLines whole lines plus the cut line at the front of the region, which is skipped
            // below. It also stops at the file start or once 4 MiB has been scanned.
            while (start > 0 && newlines <= maxLines && (end - start) < maxScan) {
                // Near the file start the last block can be shorter than chunk, so only that many
                // bytes are read.
                int len = (int) Math.min(chunk, start);
                start -= len;
                raf.seek(start);
                raf.readFully(buf, 0, len);
                for (int i = 0; i < len; i++) if (buf[i] == '\n') newlines++;
            }

            // The region is at most maxScan bytes (4 MiB), so the int cast cannot overflow.
            byte[] region = new byte[(int) (end - start)];
            raf.seek(start);
            raf.readFully(region);
            // A multi-byte UTF-8 character cut at the region start decodes as a replacement char.
            // It only affects the first line, which is dropped when start > 0.
            String text = new String(region, StandardCharsets.UTF_8);

            // The limit -1 keeps trailing empty strings, so a final newline shows up as one empty
            // element that is removed just below.
            String[] lines = text.split("\r?\n|\r", -1);
            int last = lines.length;
            if (last > 0 && lines[last - 1].isEmpty()) last--; // drop the phantom line after a final newline

            // If reading began mid-file, lines[0] probably starts mid-line and is never returned.
            // For example, with last = 50 and maxLines = 100, first becomes 1 rather than 0.
            int first = Math.max(start > 0 ? 1 : 0, last - maxLines); // first may be a chopped partial line
            List<String> out = new ArrayList<>();
            long bytes = 0;
            for (int i = last - 1; i >= first; i--) {
                String line = lines[i].length() > LOG_LINE_CHARS
                        ? lines[i].substring(0, LOG_LINE_CHARS) + "… [+" + (lines[i].length() - LOG_LINE_CHARS) + " chars on this line]"
                        : lines[i];
                // The count uses UTF-16 chars as an estimate of size, plus 4 per line for JSON
                // quotes, a comma and slack.
                bytes += line.length() + 4; // + framing so the batch cap is honest
                // The first (newest) line is always kept, even if it alone is over the cap. Lines
                // are walked newest first, so the oldest ones are the ones dropped.
                if (bytes > LOG_MAX_BYTES && !out.isEmpty()) break; // keep the newest, drop the oldest
                out.add(line);
            }
            Collections.reverse(out);
            return out;
        }
    }

    /**
     * Entry point for every FS_REQUEST. Dispatch to {@link FsService}.
     */
    private void handleFsRequest(MessageEnvelope envelope, JsonObject rawPayload) {
        String requestId = envelope.getMessageId().toString();
        // Without FsService, every file request still gets one DISABLED reply.
        if (fs == null) {
            sendResponse(MessageEnvelope.Action.FS_RESPONSE, new FsResponsePayload(
                    requestId, false,
                    FsResponsePayload.Code.DISABLED,
                    "File access through the plugin isn't available on this server.",
                    null
            ));
            return;
        }
        fs.handle(requestId,
                rawPayload == null ? new JsonObject() : rawPayload,
                new FsService.Reply() {
                    @Override public void respond(FsResponsePayload payload) {
                        // Final reply for an op; waits for queue room first.
                        if (awaitRoom()) sendResponse(MessageEnvelope.Action.FS_RESPONSE, payload);
                    }
                    @Override public void progress(FsProgressPayload payload) {
                        if (awaitRoom()) sendResponse(MessageEnvelope.Action.FS_PROGRESS, payload);
                    }
                });
    }

    /**
     * Push a plugin-health snapshot to the bridge. Silently drops when the
     * socket is down.
     */
    public void sendHealth() {
        // Health beats require file access and an open socket. Otherwise they are skipped without
        // any log entry.
        if (fs == null || !isOpen()) return;
        // Use a much smaller budget than the generic send path: a health
        // beat just doesn't justify filling the regular SEND_QUEUE_MAX, so
        // drop this one and let the next beat try again.
        if (queuedBytes() > HEALTH_QUEUE_MAX) return;
        sendResponse(MessageEnvelope.Action.PLUGIN_HEALTH, fs.health());
    }

    /** Sum of bytes currently queued in the WebSocket's outQueue. */
    private long queuedBytes() {
        WebSocket conn = getConnection();
        // For any other connection type the queue reads as empty, so neither gate ever waits or
        // drops.
        if (!(conn instanceof WebSocketImpl impl)) return 0L;
        long total = 0L;
        for (ByteBuffer b : impl.outQueue) {
            total += b.remaining();
        }
        return total;
    }

    /**
     * On a worker thread, block until the WebSocket's outbound queue has
     * room — or until {@link #SEND_WAIT_MS} of wall time passes. Returns
     * false on timeout, when the socket closes or when interrupted.
     *
     * On any other thread this always returns true without waiting.
     */
    private boolean awaitRoom() {
        // Callers on any other thread never block here, even when the queue is over
        // SEND_QUEUE_MAX.
        if (!FsService.onWorkerThread()) return true;
        long deadline = System.currentTimeMillis() + SEND_WAIT_MS;
        while (queuedBytes() > SEND_QUEUE_MAX) {
            // Wall-clock time is used here, so a system clock change can shorten or lengthen the
            // wait.
            if (!isOpen() || System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the worker still sees it after the reply is
                // abandoned.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private void handleGetServerStatus(MessageEnvelope envelope) {
        Runtime runtime = Runtime.getRuntime();
        // Integer division happens before the conversion to double, so the values are whole MiB.
        // For example, 1 536.9 MiB is reported as 1536.
        double usedMemoryMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
        double maxMemoryMb = runtime.maxMemory() / (1024L * 1024L);
        // Uptime is likewise truncated to whole seconds.
        double uptimeSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;
        GetServerStatusResponsePayload respPayload = new GetServerStatusResponsePayload(
                envelope.getMessageId().toString(), core.tps(),
                Long.valueOf(platform.onlinePlayers()), Long.valueOf(platform.maxPlayers()),
                usedMemoryMb, maxMemoryMb, uptimeSeconds
        );

        sendResponse(MessageEnvelope.Action.GET_SERVER_STATUS_RESPONSE, respPayload);
    }

    private void handleListPlugins(MessageEnvelope envelope, JsonObject rawPayload) {
        ListPluginsRequestPayload payload = gson.fromJson(rawPayload, ListPluginsRequestPayload.class);
        // A missing payload or a missing details flag both mean no details.
        boolean details = payload != null && Boolean.TRUE.equals(payload.getDetails());

        ListPluginsResponsePayload respPayload = new ListPluginsResponsePayload(
                envelope.getMessageId().toString(), platform.plugins(details)
        );

        sendResponse(MessageEnvelope.Action.LIST_PLUGINS_RESPONSE, respPayload);
    }

    private void handleGetServerEnvironment(MessageEnvelope envelope) {
        ServerEnvironment env = platform.environment();
        GetServerEnvironmentResponsePayload respPayload = new GetServerEnvironmentResponsePayload(
                envelope.getMessageId().toString(),
                platform.id(),
                env.software,
                env.serverVersion,
                env.bukkitVersion,
                env.minecraftVersion,
                System.getProperty("java.version", ""),
                System.getProperty("java.vendor", ""),
                System.getProperty("os.name", ""),
                System.getProperty("os.arch", "")
        );

        sendResponse(MessageEnvelope.Action.GET_SERVER_ENVIRONMENT_RESPONSE, respPayload);
    }

    private void sendResponse(MessageEnvelope.Action action, Object respPayload) {
        // While disconnected, responses are discarded rather than queued. Nothing is replayed
        // after a reconnect.
        if (!isOpen()) return;
        MessageEnvelope responseEnvelope = new MessageEnvelope(
                UUID.randomUUID(),
                (double) System.currentTimeMillis(),
                MessageEnvelope.Direction.TO_BRIDGE,
                action,
                respPayload
        );
        String json = gson.toJson(responseEnvelope);
        // The char count is a cheap gate; only do the utf-8 byte recount if
        // it could be over the cap. Keeps the common path at zero extra work.
        if (json.length() > MAX_RESPONSE_BYTES / 3
                && json.getBytes(StandardCharsets.UTF_8).length > MAX_RESPONSE_BYTES) {
            log.warning("[Caldevik] Refused to send an oversized " + action + " (" + json.length() + " chars)");
            if (respPayload instanceof FsResponsePayload original) {
                // Contract: one FS_REQUEST gets exactly one FS_RESPONSE. The caller is waiting on it.
                sendResponse(action, new FsResponsePayload(
                        original.getRequestId(), false,
                        FsResponsePayload.Code.INTERNAL,
                        "The answer was too large to send.",
                        null
                ));
            }
            return;
        }
        try {
            // send may still throw if the socket closed after the isOpen() check. The response is
            // then dropped, just as it is when the socket is already closed.
            send(json);
        } catch (RuntimeException e) {
            // The socket closed between isOpen() and send().
        }
    }


    private void scheduleReconnect() {
        if (!core.isRunning()) return;
        reconnect.scheduleNext().ifPresent(delaySeconds -> {
            log.info("[Caldevik] Reconnecting in " + delaySeconds + "s...");
            core.schedule(() -> {
                if (!core.isRunning() || isShuttingDown) return;
                // If the socket is already open by the time the timer fires, no new connection is
                // started.
                if (isOpen()) {
                    // Already reconnected elsewhere. Nothing to do.
                    reconnect.clearPending();
                    return;
                }
                try {
                    reconnect();
                } catch (Exception e) {
                    log.severe("[Caldevik] Failed to initiate reconnect: " + e.getMessage());
                    // Allow further timer to retry later
                    reconnect.clearPending();
                }
            }, delaySeconds, TimeUnit.SECONDS);
        });
    }

    /** Admin triggered reconnect, resets backoff to reconnect now. */
    public void forceReconnect() {
        log.info("[Caldevik] Manual reconnect triggered. Resetting backoff...");
        // The manual path skips scheduleNext and does not set pending. It reconnects at once on
        // the core executor.
        reconnect.reset();
        core.execute(() -> {
            try {
                reconnect();
            } catch (Exception e) {
                log.severe("[Caldevik] Manual reconnect failed: " + e.getMessage());
            }
        });
    }

    public void shutdown() throws InterruptedException {
        // The flag is set before closing so that onClose, run by closeBlocking, does not schedule
        // a reconnect.
        isShuttingDown = true;
        closeBlocking();
    }
}
