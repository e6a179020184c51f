package dev.caldevik.core;

/**
 * Who ran a `/caldevik` subcommand: the console, or one player.
 */
public interface Sender {

    boolean hasPermission(String permission);

    /**
     * Text may carry the color codes from Chat.
     */
    void sendMessage(String message);
}
