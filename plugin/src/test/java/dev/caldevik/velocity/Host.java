package dev.caldevik.velocity;

import static org.junit.jupiter.api.Assertions.fail;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.stubs.bridge.BridgeStandIn;
import dev.caldevik.stubs.velocity.StandInProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The plug-in as the host joins it: the stand-in proxy loads it from target/classes, and the
 * bridge stand-in runs in-process on a free loopback port. The server's folder is the working
 * directory.
 */
final class Host implements AutoCloseable {

    static final String TOKEN = "test-token";
    static final Path ROOT = Paths.get("").toAbsolutePath();
    static final Path CONFIG = ROOT.resolve("plugins/caldevik/config.yml");

    /** What the console and the players were sent. */
    final List<String> screen = new CopyOnWriteArrayList<>();
    /** Every message the plug-in sent to the bridge. */
    final List<JsonObject> received = new CopyOnWriteArrayList<>();
    final BridgeStandIn bridge;
    final StandInProxy proxy = new StandInProxy(screen::add);
    private final int logMark = log().length();

    /** Starts with this config.yml; PORT stands for the bridge's port. A null config writes none. */
    Host(String config, String latestVersion) throws Exception {
        bridge = new BridgeStandIn(0, TOKEN, ROOT.resolve("transfers"), latestVersion,
                m -> received.add(JsonParser.parseString(m).getAsJsonObject()));
        if (config != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config.replace("PORT", String.valueOf(bridge.port())));
        }
        System.setProperty("caldevik.update-url", "http://127.0.0.1:" + bridge.port());
        proxy.loadPlugins();
        proxy.fire(new ProxyInitializeEvent());
    }

    /** Started with a token pointing at the bridge, and authenticated. */
    static Host connected(String moreConfig) throws Exception {
        return connected(moreConfig, "v1.0.0");
    }

    static Host connected(String moreConfig, String latestVersion) throws Exception {
        Host host = new Host("server-token: " + TOKEN + "\nbridge-url: ws://127.0.0.1:PORT\n" + moreConfig,
                latestVersion);
        host.awaitLog("Connected and authenticated.");
        return host;
    }

    /** The plug-in's core, as the proxy's instance holds it. */
    CaldevikCore core() throws ReflectiveOperationException {
        Field core = CaldevikVelocityPlugin.class.getDeclaredField("core");
        core.setAccessible(true);
        return (CaldevikCore) core.get(proxy.getPlugins().iterator().next().getInstance().orElseThrow());
    }

    /** Runs a scheduled task's private method now, as its timer would. */
    static void runNow(Object owner, String method) throws ReflectiveOperationException {
        Method m = owner.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(owner);
    }

    /** Sends a request and returns the payload of its answer. */
    JsonObject request(String action, String payload) {
        String id = bridge.send(action, payload);
        return await(m -> m.has("payload") && m.getAsJsonObject("payload").has("requestId")
                && m.getAsJsonObject("payload").get("requestId").getAsString().equals(id)
                && !m.get("action").getAsString().equals("FS_PROGRESS")).getAsJsonObject("payload");
    }

    /** An FS_REQUEST; returns the answer's payload. */
    JsonObject fs(String op, String args) {
        return request("FS_REQUEST", "{\"op\":\"" + op + "\",\"args\":" + args + "}");
    }

    JsonObject await(Predicate<JsonObject> message) {
        eventually(() -> received.stream().anyMatch(message));
        return received.stream().filter(message).findFirst().orElseThrow();
    }

    /** The plug-in's log since this host started. */
    String logSince() {
        return log().substring(logMark);
    }

    void awaitLog(String text) {
        eventually(() -> logSince().contains(text));
    }

    static String log() {
        try {
            Path file = Paths.get(System.getProperty("org.slf4j.simpleLogger.logFile"));
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static void eventually(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        proxy.fire(new ProxyShutdownEvent());
        bridge.stop();
    }
}
