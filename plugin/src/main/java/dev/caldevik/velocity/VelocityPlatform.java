/*
 * Adapts the Velocity proxy to the core's Platform contract: identity and version, logging, data
 * folder, console commands, player counts, plugin listing, environment and admin messaging.
 * Commands run through ConsoleCapture, so their console feedback reaches the caller's consumer and
 * not the real console. The static text helper turns section-sign legacy strings into components
 * for every player-facing message.
 */
package dev.caldevik.velocity;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.meta.PluginDependency;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.ProxyVersion;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Platform;
import dev.caldevik.core.ServerEnvironment;
import dev.caldevik.core.Slf4jLogger;
import dev.caldevik.models.Plugin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Velocity-backed {@link Platform}.
 */
final class VelocityPlatform implements Platform {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private final String version;

    VelocityPlatform(Object plugin, ProxyServer server, org.slf4j.Logger logger, Path dataDirectory) {
        this.server = server;
        // The SLF4J logger is wrapped so the core receives a java.util.logging Logger.
        this.logger = new Slf4jLogger(logger);
        this.dataDirectory = dataDirectory;
        // Finds this plugin's container and its declared version, rendered as a release version; a
        // missing container or a missing version both give unknown.
        this.version = server.getPluginManager().fromInstance(plugin)
                .flatMap(c -> c.getDescription().getVersion())
                .map(CaldevikCore::releaseVersion)
                .orElse("unknown");
    }

    @Override
    public String id() {
        return "velocity";
    }

    @Override
    public String pluginVersion() {
        return version;
    }

    @Override
    public Logger logger() {
        return logger;
    }

    @Override
    public Path dataFolder() {
        return dataDirectory;
    }

    @Override
    public CompletableFuture<?> runCommand(String command, Consumer<String> output) {
        // The future completes with whether the command was found.
        return server.getCommandManager()
                .executeImmediatelyAsync(ConsoleCapture.wrap(server.getConsoleCommandSource(), output), command)
                .thenAccept(found -> {
                    // Anything but an explicit true, null included, counts as not found and is
                    // reported through the same consumer that receives the captured output.
                    if (!Boolean.TRUE.equals(found)) output.accept("This command does not exist.");
                });
    }

    @Override
    public int onlinePlayers() {
        return server.getPlayerCount();
    }

    @Override
    public int maxPlayers() {
        // Uses the player maximum the configuration shows to clients.
        return server.getConfiguration().getShowMaxPlayers();
    }

    @Override
    public List<Plugin> plugins(boolean details) {
        List<Plugin> plugins = new ArrayList<>();
        for (PluginContainer c : server.getPluginManager().getPlugins()) {
            PluginDescription d = c.getDescription();
            // Falls back to the plugin id when no display name is declared; a missing version
            // becomes an empty string.
            String name = d.getName().orElse(d.getId());
            String version = d.getVersion().orElse("");
            if (!details) {
                // Summary mode passes only name, version and true, leaving every other slot null.
                plugins.add(new Plugin(name, version, true, null, null, null, null, null, null, null, null));
                continue;
            }
            List<String> depend = new ArrayList<>();
            List<String> softDepend = new ArrayList<>();
            // Splits dependencies by id: optional ones go to softDepend and required ones to
            // depend.
            for (PluginDependency dep : d.getDependencies()) {
                (dep.isOptional() ? softDepend : depend).add(dep.getId());
            }
            // The class name comes from the loaded instance and is null when the container has no
            // instance; slots with no counterpart on Velocity stay null.
            plugins.add(new Plugin(
                    name, version, true,
                    d.getDescription().orElse(null),
                    d.getAuthors(),
                    d.getUrl().orElse(null),
                    c.getInstance().map(i -> i.getClass().getName()).orElse(null),
                    null, depend, softDepend, null));
        }
        return plugins;
    }

    @Override
    public ServerEnvironment environment() {
        ProxyVersion v = server.getVersion();
        // Only a name and a version are filled here; the third slot is always null.
        return new ServerEnvironment(v.getName(), v.getVersion(), null);
    }

    @Override
    public void messageAdmins(List<String> lines) {
        for (Player player : server.getAllPlayers()) {
            // Permission is checked for each player at call time, so players without caldevik.admin
            // receive nothing.
            if (!player.hasPermission(CaldevikCore.PERMISSION)) continue;
            for (String line : lines) player.sendMessage(text(line));
        }
    }

    /**
     * Renders a section-sign coded legacy string as an Adventure component.
     */
    static Component text(String legacy) {
        return LegacyComponentSerializer.legacySection().deserialize(legacy);
    }
}
