package dev.caldevik.core;

/**
 * Facts about the server software the plugin runs on.
 */
public final class ServerEnvironment {

    public final String software;

    public final String serverVersion;

    public final String bukkitVersion;

    /** The Minecraft version; null when unknown. */
    public final String minecraftVersion;

    public ServerEnvironment(String software, String serverVersion, String bukkitVersion) {
        this(software, serverVersion, bukkitVersion, null);
    }

    /**
     * minecraftVersion may be passed as null when it cannot be determined.
     */
    public ServerEnvironment(String software, String serverVersion, String bukkitVersion, String minecraftVersion) {
        this.software = software;
        this.serverVersion = serverVersion;
        this.bukkitVersion = bukkitVersion;
        this.minecraftVersion = minecraftVersion;
    }
}
