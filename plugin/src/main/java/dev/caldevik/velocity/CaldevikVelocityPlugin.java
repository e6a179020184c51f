/*
 * Velocity plugin entry point. On proxy start it builds and starts a CaldevikCore and registers the
 * /caldevik command. On shutdown it stops the core. At login it shows the core's update banner to
 * admins. The core field stays null until initialization finishes, so the handlers read it once
 * into a local and do nothing while it is unset.
 */
package dev.caldevik.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.caldevik.core.CaldevikCore;
import dev.caldevik.core.Sender;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * The Velocity side, lean around CaldevikCore.
 */
public final class CaldevikVelocityPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    /**
     * volatile so event threads see the core published by onProxyInitialize.
     */
    private volatile CaldevikCore core;

    @Inject
    public CaldevikVelocityPlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        CaldevikCore started = new CaldevikCore(new VelocityPlatform(this, server, logger, dataDirectory));
        started.start();
        // Assigned only after start returns, so other handlers never see a core that has not
        // started.
        core = started;

        // Registered after core is set, because CaldevikCommand reads core without a null check.
        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("caldevik").plugin(this).build(),
                new CaldevikCommand());
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        CaldevikCore c = core;
        if (c != null) c.stop();
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        CaldevikCore c = core;
        Player player = event.getPlayer();
        // Only holders of caldevik.admin get the banner, and nothing is sent before the core exists.
        if (c == null || !player.hasPermission(CaldevikCore.PERMISSION)) return;
        for (String line : c.updates().joinBanner()) {
            player.sendMessage(VelocityPlatform.text(line));
        }
    }

    /** Forwards /caldevik to the shared command handler with the invoking source. */
    private final class CaldevikCommand implements SimpleCommand {

        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            // Adapts the invoking source to the core's Sender, so permission checks and replies go
            // back to whoever ran the command, with replies parsed as section-sign legacy text.
            core.handleCommand(new Sender() {
                @Override
                public boolean hasPermission(String node) {
                    return source.hasPermission(node);
                }

                @Override
                public void sendMessage(String message) {
                    source.sendMessage(VelocityPlatform.text(message));
                }
            }, invocation.arguments());
        }
    }
}
