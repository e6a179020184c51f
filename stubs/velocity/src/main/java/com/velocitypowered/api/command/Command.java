/* Stand-in for Velocity's Command: the type every registered command has. */
package com.velocitypowered.api.command;

public interface Command {
}
