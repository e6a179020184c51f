/* Stand-in for Velocity's PluginDescription: what a plug-in declares about itself. */
package com.velocitypowered.api.plugin;

import com.velocitypowered.api.plugin.meta.PluginDependency;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Every method here is abstract, so an implementation must supply all seven, unlike Velocity's
 * PluginDescription, where only getId is abstract and the rest default to empty values.
 */
public interface PluginDescription {

    String getId();

    Optional<String> getName();

    Optional<String> getVersion();

    Optional<String> getDescription();

    Optional<String> getUrl();

    List<String> getAuthors();

    Collection<PluginDependency> getDependencies();
}
