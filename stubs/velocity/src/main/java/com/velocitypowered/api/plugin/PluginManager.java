/* Stand-in for Velocity's PluginManager: the loaded plug-ins. */
package com.velocitypowered.api.plugin;

import java.util.Collection;
import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);

    Collection<PluginContainer> getPlugins();
}
