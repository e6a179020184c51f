/*
 * Carries the environment answer with the id of the request it answers. Every value is a plain
 * String set once by the constructor, and the class has no getters.
 */
package dev.caldevik.models;

/**
 * The answer to GET_SERVER_ENVIRONMENT_REQUEST: the platform, the server software and the
 * Java and OS it runs on.
 */
public final class GetServerEnvironmentResponsePayload {

    private String requestId;
    private String platform;
    private String software;
    private String serverVersion;
    private String bukkitVersion;
    private String minecraftVersion;
    private String javaVersion;
    private String javaVendor;
    private String osName;
    private String osArch;

    /**
     * The ten strings are taken in field order; since all share one type, passing two of them
     * swapped still compiles and goes unnoticed.
     */
    public GetServerEnvironmentResponsePayload(String requestId, String platform, String software,
            String serverVersion, String bukkitVersion, String minecraftVersion, String javaVersion,
            String javaVendor, String osName, String osArch) {
        this.requestId = requestId;
        this.platform = platform;
        this.software = software;
        this.serverVersion = serverVersion;
        this.bukkitVersion = bukkitVersion;
        this.minecraftVersion = minecraftVersion;
        this.javaVersion = javaVersion;
        this.javaVendor = javaVendor;
        this.osName = osName;
        this.osArch = osArch;
    }
}
