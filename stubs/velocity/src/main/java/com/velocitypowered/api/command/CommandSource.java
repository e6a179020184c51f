/* Stand-in for Velocity's CommandSource, which no registry serves: only what the plug-in calls. */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
