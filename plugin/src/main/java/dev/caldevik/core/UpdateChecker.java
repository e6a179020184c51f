package dev.caldevik.core;

import dev.caldevik.shadow.gson.JsonObject;
import dev.caldevik.shadow.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Compares the running version against the latest version the download
 * service reports. Owns its schedule and message text; the platform is
 * reached through {@link Platform}. Both the periodic reminder and the join
 * banner use the version the last poll found.
 */
public final class UpdateChecker {

    private static final String APP_URL = "https://updates.vendor.example";

    /** How often admins are reminded of a pending update. */
    private static final long REMINDER_SECONDS = TimeUnit.MINUTES.toSeconds(5);

    /** How often the service is checked for a newer version. */
    private static final long CHECK_SECONDS = TimeUnit.HOURS.toSeconds(6);

    private final CaldevikCore core;
    private final Platform platform;
    private final Logger log;

    /** The update service: {@link #APP_URL}, unless the JVM setting caldevik.update-url points elsewhere. */
    private final String appUrl = System.getProperty("caldevik.update-url", APP_URL);

    private final String downloadUrl;

    /** The newer version the last poll found; null until one has been seen. */
    private volatile String latestVersion;

    UpdateChecker(CaldevikCore core) {
        this.core = core;
        this.platform = core.platform();
        this.log = platform.logger();
        // Built once from the platform id; both reminders and the join banner show this same link.
        this.downloadUrl = appUrl + "/api/download/latest?platform=" + platform.id();
    }

    /** Start the periodic update check, first run immediately, and the reminders. */
    void start() {
        // A zero initial delay makes the first check run as soon as the plugin starts.
        core.repeat(this::check, 0, CHECK_SECONDS, TimeUnit.SECONDS);
        core.repeat(this::remind, REMINDER_SECONDS, REMINDER_SECONDS, TimeUnit.SECONDS);
    }

    /** Runs on the scheduler's worker thread, off the server's main thread. */
    private void check() {
        try {
            URL url = new URL(appUrl + "/api/download/latest-version?platform=" + platform.id());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both timeouts are in milliseconds, so a dead service costs at most about ten seconds
            // per check.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // Any other status leaves latestVersion unchanged; no error is logged.
            if (conn.getResponseCode() == 200) {
                JsonObject json;
                try (Reader reader = new InputStreamReader(
                        conn.getInputStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }

                if (json.has("version")) {
                    String latest = json.get("version").getAsString();
                    String current = platform.pluginVersion();

                    // Captured before assignment so the console banner prints only for the first
                    // newer version seen.
                    boolean firstNotice = latestVersion == null;
                    // SNAPSHOT builds are never reported as outdated.
                    if (!current.equals(latest) && !current.contains("SNAPSHOT")) {
                        latestVersion = latest;
                        if (firstNotice) {
                            log.warning("========================================");
                            log.warning("A new version of CaldevikBridge is available!");
                            log.warning("Current version: " + current);
                            log.warning("Latest version: " + latest);
                            log.warning("Download here: " + downloadUrl);
                            log.warning("========================================");
                        }
                    }
                }
            }
            // Skipped when an exception is thrown above, leaving the connection to be reclaimed
            // later.
            conn.disconnect();
        } catch (Exception e) {
            log.warning("Failed to check for plugin updates: " + e.getMessage());
        }
    }

    /** Send the reminder once per {@link #REMINDER_SECONDS} to every admin online; silent until an update has been seen. */
    private void remind() {
        // Read once so a concurrent check cannot change the version mid-message.
        String latest = latestVersion;
        if (latest == null) {
            return;
        }
        String current = platform.pluginVersion();
        platform.messageAdmins(Arrays.asList(
                Chat.YELLOW + "[Caldevik] Update available: "
                        + Chat.RED + current + Chat.YELLOW
                        + " -> " + Chat.GREEN + latest + Chat.YELLOW
                        + ". Please update the plugin.",
                Chat.YELLOW + "[Caldevik] Download: " + Chat.AQUA + downloadUrl));
        log.warning("Update available: " + current + " -> " + latest
                + ". Download: " + downloadUrl);
    }

    /**
     * The banner for an admin who just joined, computed from the version the
     * last poll found; empty if none has been seen yet.
     */
    public List<String> joinBanner() {
        String latest = latestVersion;
        if (latest == null) {
            // An immutable empty list; callers must not add to it.
            return Collections.emptyList();
        }

        return Arrays.asList(
                Chat.YELLOW + "========================================",
                Chat.YELLOW + "[Caldevik] A new plugin version is available!",
                Chat.YELLOW + "Current: " + Chat.RED + platform.pluginVersion()
                        + Chat.YELLOW + " -> Latest: " + Chat.GREEN + latest,
                Chat.YELLOW + "Download: " + Chat.AQUA + Chat.UNDERLINE + downloadUrl,
                Chat.YELLOW + "========================================");
    }
}
