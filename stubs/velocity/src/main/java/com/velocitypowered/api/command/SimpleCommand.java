/* Stand-in for Velocity's SimpleCommand: a command that takes its arguments as words. */
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
