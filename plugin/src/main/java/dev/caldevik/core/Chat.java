package dev.caldevik.core;

/**
 * The color codes Caldevik's messages use, as Minecraft's `§`-prefixed
 * legacy codes.
 */
public final class Chat {

    /**
     * Each constant is a section sign plus one code character, meant to be concatenated in front
     * of message text.
     */
    public static final String RED = "§c";
    public static final String GREEN = "§a";
    public static final String YELLOW = "§e";
    public static final String AQUA = "§b";
    public static final String UNDERLINE = "§n";

    private Chat() {
    }
}
