/* Stand-in for Velocity's CommandManager: registers commands and runs command lines. */
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    /** Completes with whether the line's alias names a command. */
    CompletableFuture<Boolean> executeImmediatelyAsync(CommandSource source, String commandLine);
}
