/* Stand-in for Velocity's Player: a connected player. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface Player extends CommandSource {
}
