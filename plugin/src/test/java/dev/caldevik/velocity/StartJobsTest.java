/*
 * Checks start-up, shutdown and the /caldevik command on hosts built for each test, reading what
 * the plug-in sent the bridge, what the console and players were shown, and the plug-in's log.
 * Several tests delete or rewrite config.yml and files in .caldevik, so each sets up the state it
 * needs before starting a host.
 */
package dev.caldevik.velocity;

import static dev.caldevik.velocity.Host.CONFIG;
import static dev.caldevik.velocity.Host.ROOT;
import static dev.caldevik.velocity.Host.TOKEN;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.stubs.bridge.BridgeStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 5: start, shutdown and the /caldevik subcommands. */
class StartJobsTest {

    private static final String USAGE = "[Caldevik] Usage: /caldevik <reconnect|reload>";

    /**
     * Each connection sends one auth message, so this counts connections made.
     */
    private static long auths(Host host) {
        return host.received.stream().filter(m -> m.has("type") && m.get("type").getAsString().equals("auth")).count();
    }

    @Test
    void job01StartWritesConfigMintsIdSweepsPartsAndAuthenticates() throws Exception {
        // With no config and no instance file, the start writes the bundled config and mints a new
        // id.
        Files.deleteIfExists(CONFIG);
        Files.deleteIfExists(ROOT.resolve(".caldevik/instance.json"));
        // A null config writes none, so the bundled default is written; it has no token, so the
        // plug-in does not connect and sends nothing.
        try (Host host = new Host(null, "v1.0.0")) {
            try (var bundled = getClass().getResourceAsStream("/config.yml")) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(CONFIG));
            }
            assertTrue(host.logSince().contains("No server-token in config.yml"));
            assertTrue(host.received.isEmpty());
        }

        // The part file is dated 7,200,000 ms, two hours, back and is expected to be swept; the
        // fresh one must stay.
        Path stale = Files.writeString(ROOT.resolve("old.caldevik-part-1"), "x");
        Files.setLastModifiedTime(stale, FileTime.fromMillis(System.currentTimeMillis() - 7_200_000L));
        Path fresh = Files.writeString(ROOT.resolve("new.caldevik-part-2"), "x");
        String id;
        try (Host host = Host.connected("")) {
            // The auth message is the first one sent.
            JsonObject auth = host.received.get(0);
            assertEquals(TOKEN, auth.get("token").getAsString());
            assertEquals("v1.0.0", auth.get("pluginVersion").getAsString());
            assertEquals("velocity", auth.get("platform").getAsString());
            // The root is reported as the real path of the server's folder.
            assertEquals(ROOT.toRealPath().toString(), auth.get("root").getAsString());
            assertTrue(auth.get("capabilities").toString().contains("fs.v1"));
            assertTrue(auth.get("os").getAsString().startsWith(System.getProperty("os.name")));
            id = auth.get("instanceId").getAsString();
            assertEquals(id, JsonParser.parseString(Files.readString(ROOT.resolve(".caldevik/instance.json")))
                    .getAsJsonObject().get("id").getAsString());
            // The sweep is not done in step with the start, so this polls for it.
            Host.eventually(() -> !Files.exists(stale));
            assertTrue(Files.exists(fresh));
            host.proxy.console("caldevik");
            assertEquals(List.of(USAGE), host.screen);
        }
        // Removes the fresh part file so the next start begins without it.
        Files.delete(fresh);
        // A restart reuses the id stored in instance.json instead of minting another.
        try (Host host = Host.connected("")) {
            assertEquals(id, host.received.get(0).get("instanceId").getAsString());
        }
    }

    @Test
    void job02ShutdownStopsTasksAndDoesNotReconnect() throws Exception {
        // Not in a try block, because shutdown is fired by hand and the bridge is stopped
        // separately at the end.
        Host host = Host.connected("");
        host.proxy.fire(new ProxyShutdownEvent());
        int seen = host.received.size();
        // Six seconds is longer than the 5 second reconnect wait, so any attempt would have been
        // seen.
        Thread.sleep(6_000);
        assertEquals(seen, host.received.size());
        assertFalse(host.logSince().contains("Reconnecting in"));
        host.bridge.stop();
    }

    @Test
    void job03ReconnectForcesANewConnectionOrSaysNeverInitialized() throws Exception {
        try (Host host = Host.connected("")) {
            // The forced reconnect shows as a second auth message.
            host.proxy.console("caldevik reconnect");
            assertEquals(List.of("[Caldevik] Forcing a manual reconnection to the bridge..."), host.screen);
            Host.eventually(() -> auths(host) == 2);
        }
        // With an empty token no client is made, so reconnect is refused.
        try (Host host = new Host("server-token: \"\"\n", "v1.0.0")) {
            host.proxy.console("caldevik reconnect");
            assertEquals(List.of("[Caldevik] Cannot reconnect: The client was never initialized."), host.screen);
        }
    }

    @Test
    void job04ReloadRestartsOnTheNewSettingsAndRefusesATokenlessConfig() throws Exception {
        List<JsonObject> second = new ArrayList<>();
        // A second bridge on its own free port collects what the plug-in sends after the reload.
        BridgeStandIn other = new BridgeStandIn(0, TOKEN, ROOT.resolve("transfers"), "v1.0.0",
                m -> second.add(JsonParser.parseString(m).getAsJsonObject()));
        try (Host host = Host.connected("")) {
            // Pointing the config at the second bridge shows that reload reconnects with the new
            // settings.
            Files.writeString(CONFIG, "server-token: " + TOKEN + "\nbridge-url: ws://127.0.0.1:" + other.port() + "\n");
            host.proxy.console("caldevik reload");
            assertEquals(List.of("[Caldevik] Reloading config and restarting connection...",
                    "[Caldevik] Config reloaded and connection restarted."), host.screen);
            Host.eventually(() -> !second.isEmpty());
            assertEquals(TOKEN, second.get(0).get("token").getAsString());

            host.screen.clear();
            // A config without a token makes reload fail; the failure is the second line, after
            // the reloading notice.
            Files.writeString(CONFIG, "bridge-url: ws://127.0.0.1:1\n");
            host.proxy.console("caldevik reload");
            assertEquals("[Caldevik] Failed to load token from config.yml", host.screen.get(1));
        } finally {
            other.stop();
        }
    }

    @Test
    void job05UsageForOtherWordsAndRefusalWithoutPermission() throws Exception {
        // A blank token keeps this host offline while commands still work.
        try (Host host = new Host("server-token:\n", "v1.0.0")) {
            host.proxy.console("caldevik");
            // An unknown subcommand also prints the usage line.
            host.proxy.console("caldevik status");
            assertEquals(List.of(USAGE, USAGE), host.screen);

            host.screen.clear();
            // Sam has no permission and is refused for both reload and reconnect; Alex joins with
            // caldevik.admin and gets the usage line, shown with the player's name in front.
            host.proxy.console("join Sam");
            host.proxy.console("as Sam caldevik reload");
            host.proxy.console("as Sam caldevik reconnect");
            host.proxy.console("join Alex caldevik.admin");
            host.proxy.console("as Alex caldevik");
            String refused = "[Sam] You do not have permission to use this command.";
            assertEquals(List.of(refused, refused, "[Alex] " + USAGE), host.screen);
        }
    }
}
