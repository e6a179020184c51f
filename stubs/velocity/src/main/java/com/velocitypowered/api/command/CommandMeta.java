/* Stand-in for Velocity's CommandMeta: what a command is registered under. */
package com.velocitypowered.api.command;

public interface CommandMeta {

    interface Builder {

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
