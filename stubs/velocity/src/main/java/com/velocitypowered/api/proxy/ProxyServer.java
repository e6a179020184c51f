/* Stand-in for Velocity's ProxyServer: the proxy as its plug-ins see it. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

/**
 * Unlike Velocity's ProxyServer, this interface does not extend Adventure's Audience, so the proxy
 * itself cannot be sent messages, and it offers only these seven methods.
 */
public interface ProxyServer {

    CommandManager getCommandManager();

    PluginManager getPluginManager();

    ConsoleCommandSource getConsoleCommandSource();

    int getPlayerCount();

    Collection<Player> getAllPlayers();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
