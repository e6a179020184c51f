/*
 * Starts a fresh host in each test to check the periodic health message, a refused token and
 * reconnecting after the bridge goes away. count tallies how often a phrase appears in the log
 * written since that host started.
 */
package dev.caldevik.velocity;

import static dev.caldevik.velocity.Host.ROOT;
import static dev.caldevik.velocity.Host.TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;
import dev.caldevik.stubs.bridge.BridgeStandIn;

import org.junit.jupiter.api.Test;

/** Jobs 9 and 10: the health beat, and reconnecting. */
class ConnectionJobsTest {

    private static long count(Host host, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so n matches always give n + 1
        // pieces: "aXbX" split on X gives three pieces, so 2. Pattern.quote makes the phrase match
        // literally.
        return host.logSince().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void job09AHealthBeatGoesOutWhileConnected() throws Exception {
        try (Host host = Host.connected("")) {
            // Waits for the first PLUGIN_HEALTH; no transfer runs, so activeTransfers is 0.
            JsonObject beat = host.await(m -> m.has("action") && m.get("action").getAsString().equals("PLUGIN_HEALTH"))
                    .getAsJsonObject("payload");
            assertEquals(0, beat.get("activeTransfers").getAsLong());
            assertTrue(beat.get("maxMemoryMb").getAsDouble() > 0);
        }
    }

    @Test
    void job10ReconnectsAfterADropWithTheBackoffResetByLoginAndLogsARefusedToken() throws Exception {
        // A wrong token is refused by the bridge, and the plug-in logs that.
        try (Host host = new Host("server-token: wrong\nbridge-url: ws://127.0.0.1:PORT\n", "v1.0.0")) {
            host.awaitLog("Authentication failed");
        }
        try (Host host = Host.connected("")) {
            int port = host.bridge.port();
            // Stopping the bridge drops the connection, and the plug-in plans a retry in 5
            // seconds.
            host.bridge.stop();
            host.awaitLog("Reconnecting in 5s...");
            // A new bridge on the same port lets the retry connect, making a second
            // authentication.
            BridgeStandIn again = new BridgeStandIn(port, TOKEN, ROOT.resolve("transfers"), "v1.0.0",
                    m -> host.received.add(JsonParser.parseString(m).getAsJsonObject()));
            try {
                Host.eventually(() -> count(host, "Connected and authenticated.") == 2);
            } finally {
                again.stop();
            }
            // After that bridge stops too, the wait is again 5 seconds, showing the successful
            // login reset the backoff.
            Host.eventually(() -> count(host, "Reconnecting in 5s...") == 2);
        }
    }
}
