/*
 * Stand-in for the bridge server and the update service, which can't be had here. One loopback
 * port serves both, since the plug-in derives its transfer address from bridge-url: the WebSocket
 * the plug-in connects to, transfer tickets under /transfer/NAME, and the update service's
 * /api/download/latest-version. Every message the plug-in sends goes to a listener (standard
 * output when run as a program); each request goes to the plug-in as an envelope.
 */
package dev.caldevik.stubs.bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Consumer;

public final class BridgeStandIn {

    private final String token;
    private final Path transfers;
    private final Consumer<String> listener;
    private final Javalin app;
    /** The last connection that authenticated; requests go there. */
    private volatile WsContext session;

    /**
     * @param port          0 for any free one
     * @param transfers     where transfer tickets are stored
     * @param latestVersion what the update service reports
     * @param listener      receives every message the plug-in sends
     */
    public BridgeStandIn(int port, String token, Path transfers, String latestVersion, Consumer<String> listener)
            throws IOException {
        this.token = token;
        this.transfers = Files.createDirectories(transfers);
        this.listener = listener;
        JsonObject latest = new JsonObject();
        latest.addProperty("version", latestVersion);
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.http.disableCompression();
            config.jetty.modifyWebSocketServletFactory(factory -> {
                factory.setMaxTextMessageSize(4 << 20);
                factory.setIdleTimeout(Duration.ofMinutes(5));
            });
        });
        app.ws("/", ws -> ws.onMessage(ctx -> received(ctx, ctx.message())));
        app.put("/transfer/{name}", this::upload);
        app.get("/transfer/{name}", this::download);
        app.get("/api/download/latest-version",
                ctx -> ctx.contentType("application/json").result(latest.toString()));
        app.start("127.0.0.1", port);
    }

    /** Arguments: port, token, transfer folder, the version the update service reports. */
    public static void main(String[] args) throws IOException {
        BridgeStandIn bridge = new BridgeStandIn(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), args[3],
                System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each line is `ACTION {payload}`.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split("\\s+", 2);
            try {
                bridge.send(parts[0], parts.length > 1 ? parts[1] : "{}");
            } catch (RuntimeException e) {
                System.err.println("Not sent: " + e.getMessage());
            }
        }
        bridge.stop();
    }

    public int port() {
        return app.port();
    }

    public void stop() {
        app.stop();
    }

    /** Sends one request to the plug-in and returns its messageId. */
    public String send(String action, String payload) {
        WsContext to = session;
        if (to == null) throw new IllegalStateException("the plug-in has not authenticated");
        String id = UUID.randomUUID().toString();
        JsonObject envelope = new JsonObject();
        envelope.addProperty("messageId", id);
        envelope.addProperty("timestamp", System.currentTimeMillis());
        envelope.addProperty("action", action);
        envelope.add("payload", JsonParser.parseString(payload));
        to.send(envelope.toString());
        return id;
    }

    private void received(WsContext ctx, String message) {
        listener.accept(message);
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        if (!json.has("type") || !json.get("type").getAsString().equals("auth")) return;
        boolean ok = token.equals(json.get("token").getAsString());
        if (ok) session = ctx;
        ctx.send("{\"type\":\"" + (ok ? "auth_success" : "auth_failed") + "\"}");
    }

    private boolean authorized(Context ctx) {
        if (("Bearer " + token).equals(ctx.header("Authorization"))) return true;
        ctx.status(401);
        return false;
    }

    private void upload(Context ctx) throws IOException {
        if (!authorized(ctx)) return;
        try (InputStream body = ctx.bodyInputStream()) {
            Files.copy(body, transfers.resolve(ctx.pathParam("name")), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The whole ticket, or with {@code Range: bytes=N-} the rest of it from byte N. */
    private void download(Context ctx) throws IOException {
        if (!authorized(ctx)) return;
        Path file = transfers.resolve(ctx.pathParam("name"));
        if (!Files.isRegularFile(file)) {
            ctx.status(404);
            return;
        }
        long size = Files.size(file);
        long from = 0;
        String range = ctx.header("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            ctx.status(206).header("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        ctx.res().setContentLengthLong(size - from);
        try (InputStream in = Files.newInputStream(file)) {
            in.skipNBytes(from);
            in.transferTo(ctx.res().getOutputStream());
        }
    }
}
