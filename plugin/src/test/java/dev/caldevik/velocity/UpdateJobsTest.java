/*
 * Tests the update check, the admin reminder and the join banner against a host whose update
 * service reports v9.9.9 while the plug-in runs v1.0.0. Most tests wait for a log line so that the
 * check run on connecting has finished, then start a job through Host.runNow and compare the log
 * or the screen. Screen lines carry the receiving player's name in brackets.
 */
package dev.caldevik.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Platform;
import dev.caldevik.stubs.bridge.BridgeStandIn;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** Jobs 6 to 8: the update check, the reminder and the join banner. */
class UpdateJobsTest {

    private static final String BANNER = "A new version of CaldevikBridge is available!";

    /**
     * The split limit of -1 keeps trailing empty strings, so a match at the very end still counts:
     * "xAyA" split on "A" gives x, y and an empty string, a length of 3 and a count of 2; quote
     * makes the banner's dot and "!" literal.
     */
    private static long count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void job06ANewerVersionLogsTheBannerOnce() throws Exception {
        try (Host host = Host.connected("", "v9.9.9")) {
            host.awaitLog("Latest version: v9.9.9");
            assertTrue(host.logSince().contains("Current version: v1.0.0"));
            Host.runNow(host.core().updates(), "check");
            // A second explicit check must not add a second banner.
            assertEquals(1, count(host.logSince(), BANNER));
        }
    }

    @Test
    void snapshotBuildsAndTheRunningVersionAreNotReported() throws Exception {
        BridgeStandIn service = new BridgeStandIn(0, "t", Host.ROOT.resolve("transfers"), "v9.9.9", m -> { });
        System.setProperty("caldevik.update-url", "http://127.0.0.1:" + service.port());
        try {
            for (String running : List.of("1.1.0-SNAPSHOT", "v9.9.9", "v1.0.0")) {
                // This Platform answers only id, pluginVersion and logger; every other method
                // returns null, so the core is built with no proxy behind it.
                Platform platform = (Platform) Proxy.newProxyInstance(Platform.class.getClassLoader(),
                        new Class[]{Platform.class}, (p, m, a) -> switch (m.getName()) {
                            case "id" -> "velocity";
                            case "pluginVersion" -> running;
                            case "logger" -> Logger.getLogger("update-test");
                            default -> null;
                        });
                CaldevikCore core = new CaldevikCore(platform);
                Host.runNow(core.updates(), "check");
                // Only v1.0.0 may give a banner, because a snapshot and a version equal to the
                // latest are not reported; the third argument names the failing version.
                assertEquals(running.equals("v1.0.0"), !core.updates().joinBanner().isEmpty(), running);
            }
        } finally {
            service.stop();
        }
    }

    @Test
    void job07TheReminderReachesOnlineAdminsAndTheLog() throws Exception {
        try (Host host = Host.connected("", "v9.9.9")) {
            host.awaitLog(BANNER);
            host.proxy.console("join Alex caldevik.admin");
            host.proxy.console("join Bob");
            // Clearing the screen drops the join output, so only the reminder's lines remain.
            host.screen.clear();
            Host.runNow(host.core().updates(), "remind");
            String download = "http://127.0.0.1:" + host.bridge.port() + "/api/download/latest?platform=velocity";
            // Bob lacks caldevik.admin and gets nothing.
            assertEquals(List.of("[Alex] [Caldevik] Update available: v1.0.0 -> v9.9.9. Please update the plugin.",
                    "[Alex] [Caldevik] Download: " + download), host.screen);
            assertTrue(host.logSince().contains("Update available: v1.0.0 -> v9.9.9. Download: " + download));
        }
    }

    @Test
    void job08AnAdminWhoJoinsSeesTheBannerWhenAnUpdateIsKnown() throws Exception {
        try (Host host = Host.connected("", "v9.9.9")) {
            host.awaitLog(BANNER);
            host.proxy.console("join Bob");
            host.proxy.console("join Alex caldevik.admin");
            // Bob joined first, without the permission, so all five lines go to Alex.
            assertEquals(5, host.screen.size());
            assertTrue(host.screen.stream().allMatch(line -> line.startsWith("[Alex] ")));
            assertTrue(host.screen.contains("[Alex] Current: v1.0.0 -> Latest: v9.9.9"));
        }
        // Without a reported newer version, an admin who joins sees nothing.
        try (Host host = Host.connected("")) {
            Host.runNow(host.core().updates(), "check");
            host.proxy.console("join Alex caldevik.admin");
            assertTrue(host.screen.isEmpty());
        }
    }
}
