package dev.caldevik.core;

import dev.caldevik.fs.ServerLoad;
import dev.caldevik.models.Plugin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Everything that differs between loader platforms: the runtime's own
 * identity, its logger, messages to admins, and the reads that differ
 * between server software. Implemented once per platform.
 */
public interface Platform {

    /** Short platform id, sent with update checks. */
    String id();

    /** The running version of the plugin. */
    String pluginVersion();

    Logger logger();

    /** The plugin's own folder on disk. Must exist or be creatable. */
    Path dataFolder();

    /** The server root the file tools resolve everything under. */
    default Path serverRoot() {
        // The process working directory, taken as the server root by default.
        return Paths.get("").toAbsolutePath().normalize();
    }

    /** The server's latest.log. */
    default Path latestLog() {
        return serverRoot().resolve("logs").resolve("latest.log");
    }

    /**
     * Read this server's config.yml from the data folder, creating it from
     * the bundled default on first run.
     */
    default CaldevikConfig loadConfig() throws IOException {
        // Throws IOException when the folder or file cannot be read or written; the core then
        // falls back to an empty config.
        return CaldevikConfig.load(dataFolder());
    }

    /**
     * Run a repeating once-per-tick task and report whether this platform
     * could. The default can't: the ticks field then stays
     * {@link dev.caldevik.fs.ServerLoad.Ticks#NONE} and tps reads as null.
     */
    default boolean everyTick(Runnable tick) {
        // Returning true promises the task will run every tick, since the core then takes its tick
        // figures as live.
        return false;
    }

    /** This platform's main-thread scheduler; none by default. */
    default ServerLoad.MainThread mainThread() {
        // Platforms without a main-thread scheduler use this placeholder.
        return ServerLoad.MainThread.none();
    }

    /**
     * Run a command as the console. The future completes (or fails) when
     * the command has finished.
     *
     * @param output receives the command's output lines
     */
    CompletableFuture<?> runCommand(String command, Consumer<String> output);

    int onlinePlayers();

    int maxPlayers();

    /** The server's plugin/mod inventory. */
    List<Plugin> plugins(boolean details);

    ServerEnvironment environment();

    /** Send each line to every admin online. */
    void messageAdmins(List<String> messages);
}
