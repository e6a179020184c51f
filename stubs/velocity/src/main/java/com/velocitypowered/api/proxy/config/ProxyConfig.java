/* Stand-in for Velocity's ProxyConfig: the proxy's settings. */
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {

    /** The player maximum shown to clients. */
    int getShowMaxPlayers();
}
