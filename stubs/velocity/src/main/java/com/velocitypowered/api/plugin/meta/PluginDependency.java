/* Stand-in for Velocity's PluginDependency: another plug-in this one needs or can use. */
package com.velocitypowered.api.plugin.meta;

public final class PluginDependency {

    private final String id;
    private final boolean optional;

    public PluginDependency(String id, boolean optional) {
        this.id = id;
        this.optional = optional;
    }

    public String getId() {
        return id;
    }

    public boolean isOptional() {
        return optional;
    }
}
