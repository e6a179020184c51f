package dev.caldevik.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

/**
 * The plugin's slice of config.yml: the bridge connection, and whether
 * file access through the plugin is allowed. Missing or blank values fall
 * back to defaults.
 */
public final class CaldevikConfig {

    public static final String DEFAULT_BRIDGE_URL = "wss://relay.vendor.example";

    // Accepted names for the token, tried in this order; the first non-blank one wins.
    private static final String[] TOKEN_KEYS = { "server-token", "caldevik-token", "connie-token" };

    /** null when the config carries no token. */
    public final String token;

    public final String bridgeUrl;

    /** Whether file access through the plugin is on; defaults to true. */
    public final boolean fileAccess;

    private CaldevikConfig(String token, String bridgeUrl, boolean fileAccess) {
        this.token = token;
        this.bridgeUrl = bridgeUrl;
        this.fileAccess = fileAccess;
    }

    /**
     * Build from any key/value source — a parsed YAML map, or a platform
     * config API that reads natively. A missing token is represented as
     * null, not a throw, so the caller can surface the error in-game.
     */
    public static CaldevikConfig from(Function<String, Object> get) {
        String token = null;
        for (String key : TOKEN_KEYS) {
            Object value = get.apply(key);
            // A blank value counts as absent, so an empty "server-token" still lets a later key
            // supply the token.
            if (value != null && !value.toString().trim().isEmpty()) {
                token = value.toString().trim();
                break;
            }
        }
        // Keys not found in the source come back null and take the defaults below.
        Object url = get.apply("bridge-url");
        Object files = get.apply("file-access");
        // Only a real Boolean false turns file access off; a string like "false", a number or a
        // missing key all leave it on.
        return new CaldevikConfig(
                token,
                url == null || url.toString().trim().isEmpty()
                        ? DEFAULT_BRIDGE_URL
                        : url.toString().trim(),
                !(files instanceof Boolean) || (Boolean) files);
    }

    /** A config with no token — what a broken config.yml reads as. */
    static CaldevikConfig empty() {
        // Every key reads as null, so this yields a null token, the default bridge URL and file
        // access on.
        return from((key) -> null);
    }

    /**
     * Load this from the plugin's own config.yml, copying the bundled
     * default on first run. Existing files are never merged.
     *
     * @throws IOException the file can't be read or written
     */
    public static CaldevikConfig load(Path folder) throws IOException {
        Path file = folder.resolve("config.yml");
        // An existing file is read as is, even when it lacks keys the bundled default has.
        if (!Files.exists(file)) {
            Files.createDirectories(folder);
            try (InputStream in = CaldevikConfig.class.getResourceAsStream("/config.yml")) {
                // getResourceAsStream gives null rather than throwing when the resource is missing
                // from the jar.
                if (in == null) {
                    throw new IOException("the plugin jar has no config.yml");
                }
                // Files.copy without options fails if the file appeared since the exists check,
                // rather than overwriting it.
                Files.copy(in, file);
            }
        }
        // The file is decoded as UTF-8 regardless of the platform's default charset.
        Map<String, Object> values = SimpleYaml.read(new String(
                Files.readAllBytes(file), StandardCharsets.UTF_8));
        return from(values::get);
    }
}
