/*
 * Starts the plug-in once for the whole class, connected to an in-process bridge, and sends each
 * request through Host.request, which waits for the answer carrying the same request id. All tests
 * share that one host, so anything one leaves behind, such as the player joined in job 13 or the
 * log file from job 12, is still there for the others.
 */
package dev.caldevik.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.shadow.gson.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 11 to 15: the bridge's requests other than file access. */
class BridgeJobsTest {

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // An empty string adds nothing to the config beyond the token and bridge URL.
        host = Host.connected("");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void job11ExecuteCommandReturnsTheConsoleOutput() {
        // With runAsConsole true the console's output is captured; the bare command prints its
        // usage line.
        JsonObject ran = host.request("EXECUTE_COMMAND", "{\"command\":\"caldevik\",\"runAsConsole\":true}");
        assertEquals("[\"[Caldevik] Usage: /caldevik <reconnect|reload>\"]", ran.get("output").toString());
        JsonObject unknown = host.request("EXECUTE_COMMAND", "{\"command\":\"nosuch thing\",\"runAsConsole\":true}");
        assertEquals("[\"This command does not exist.\"]", unknown.get("output").toString());
        // With runAsConsole false the output is empty, and the log check below shows the reconnect
        // did not run.
        JsonObject notRun = host.request("EXECUTE_COMMAND", "{\"command\":\"caldevik reconnect\",\"runAsConsole\":false}");
        assertEquals("[]", notRun.get("output").toString());
        assertFalse(host.logSince().contains("Manual reconnect triggered"));
    }

    @Test
    void job12FetchLogsGivesTheTailLessItsHead() throws Exception {
        Files.createDirectories(Host.ROOT.resolve("logs"));
        StringBuilder log = new StringBuilder();
        for (int i = 1; i <= 10; i++) log.append("line ").append(i).append('\n');
        Files.writeString(Host.ROOT.resolve("logs/latest.log"), log);
        JsonObject logs = host.request("FETCH_LOGS_REQUEST", "{\"tail\":5,\"head\":2}");
        assertEquals("[\"line 8\",\"line 9\",\"line 10\"]", logs.get("lines").toString());
    }

    @Test
    void job13StatusHasPlayersMemoryAndUptimeButNoTps() {
        // Joining a player gives a non-zero count, which is compared with the proxy's own figure
        // rather than a fixed number.
        host.proxy.console("join Status");
        JsonObject status = host.request("GET_SERVER_STATUS_REQUEST", "{}");
        assertFalse(status.has("tps"));
        assertEquals(host.proxy.getPlayerCount(), status.get("onlinePlayers").getAsLong());
        assertEquals(500, status.get("maxPlayers").getAsLong());
        assertTrue(status.get("maxMemoryMb").getAsDouble() >= status.get("usedMemoryMb").getAsDouble());
        assertTrue(status.has("uptimeSeconds"));
    }

    @Test
    void job14ListPluginsInSummaryOrWithDetails() {
        JsonObject summary = host.request("LIST_PLUGINS_REQUEST", "{}");
        // Caldevik is the only plug-in loaded, so the summary holds one entry.
        assertEquals("[{\"name\":\"Caldevik\",\"version\":\"1.0.0\",\"enabled\":true}]", summary.get("plugins").toString());
        JsonObject details = host.request("LIST_PLUGINS_REQUEST", "{\"details\":true}")
                .getAsJsonArray("plugins").get(0).getAsJsonObject();
        // With details the entry also gives the main class and an empty depend list.
        assertEquals(CaldevikVelocityPlugin.class.getName(), details.get("main").getAsString());
        assertEquals("[]", details.get("depend").toString());
    }

    @Test
    void job15EnvironmentNamesThePlatformProxyJavaAndOs() {
        JsonObject env = host.request("GET_SERVER_ENVIRONMENT_REQUEST", "{}");
        // Each field is compared with what the proxy and the JVM report themselves.
        assertEquals("velocity", env.get("platform").getAsString());
        assertEquals(host.proxy.getVersion().getName(), env.get("software").getAsString());
        assertEquals(host.proxy.getVersion().getVersion(), env.get("serverVersion").getAsString());
        assertEquals(System.getProperty("java.version"), env.get("javaVersion").getAsString());
        assertEquals(System.getProperty("os.name"), env.get("osName").getAsString());
    }
}
