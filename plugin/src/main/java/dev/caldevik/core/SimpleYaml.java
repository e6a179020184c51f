package dev.caldevik.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the plugin's own flat config.yml: {@code key: value} lines, nothing nested. Not a general
 * YAML parser.
 */
final class SimpleYaml {

    private SimpleYaml() {
    }

    /**
     * Blank lines and {@code #} comments are skipped; quoted values are unquoted, {@code true} and
     * {@code false} read as Boolean, anything else as a trimmed String, and a key with nothing after
     * the colon as empty.
     */
    static Map<String, Object> read(String text) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            int colon = trimmed.indexOf(':');
            if (trimmed.isEmpty() || trimmed.startsWith("#") || colon < 0) {
                continue;
            }
            String value = trimmed.substring(colon + 1).trim();
            Object parsed = value;
            if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                    || value.startsWith("'") && value.endsWith("'"))) {
                parsed = value.substring(1, value.length() - 1);
            } else if (value.equals("true") || value.equals("false")) {
                parsed = Boolean.valueOf(value);
            }
            values.put(trimmed.substring(0, colon).trim(), parsed);
        }
        return values;
    }
}
