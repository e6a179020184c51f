package dev.caldevik.fs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Pure string and path helpers shared by every filesystem handler. */
public final class Text {
    private Text() {}

    /**
     * Clip a line at {@code max} chars. The cut is marked with an ellipsis followed by how many chars
     * of the line were dropped.
     */
    public static String clipLine(CharSequence kept, long fullLength, int max) {
        // The line may already have been cut before it got here, so the overflow count comes from
        // fullLength and the slice is bounded by the kept length too.
        if (fullLength <= max) return kept.toString();
        return kept.subSequence(0, Math.min(max, kept.length())) + "… [+" + (fullLength - max) + " chars on this line]";
    }

    public static String extname(String name) {
        int slash = name.lastIndexOf('/');
        String base = slash >= 0 ? name.substring(slash + 1) : name;
        int dot = base.lastIndexOf('.');
        // A dot at position 0 is a hidden-file name such as ".bashrc", which has no extension; no
        // dot also gives "".
        if (dot <= 0) return "";
        return base.substring(dot);
    }

    /** Whether a file is worth reading as text: by extension, unwrapping a gzip suffix. */
    public static boolean looksTextual(String name, List<String> textExtensions) {
        String lower = name.toLowerCase(Locale.ROOT);
        // For "log.txt.gz" the ".gz" is dropped and ".txt" is what gets checked; a bare ".gz" file
        // leaves an empty name, which yields "".
        if (lower.endsWith(".gz")) return textExtensions.contains(extname(lower.substring(0, lower.length() - 3)));
        return textExtensions.contains(extname(lower));
    }

    public static boolean isGzip(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".gz");
    }

    /** A path is in the trash when any segment is the legacy trash name or it sits under the trash root. */
    public static boolean isInTrash(String path, String trashRoot, String legacyTrashName) {
        String[] parts = segments(path);
        for (String part : parts) if (part.equals(legacyTrashName)) return true;
        String[] bin = segments(trashRoot);
        // A path shorter than the trash root cannot sit beneath it; an equal-length path is the
        // trash root itself and counts as inside.
        if (parts.length < bin.length) return false;
        for (int i = 0; i < bin.length; i++) if (!bin[i].equals(parts[i])) return false;
        return true;
    }

    public static String[] segments(String path) {
        ArrayList<String> out = new ArrayList<>();
        // Empty and "." segments are dropped, so "/a//./b/" gives [a, b] and leading, doubled or
        // trailing slashes never matter.
        for (String s : path.split("/")) {
            if (!s.isEmpty() && !s.equals(".")) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    public static String relativeTo(String root, String full) {
        // Trailing slashes are trimmed so "/srv/" and "/srv" behave alike; "/" becomes "" so that
        // children still match the "/" prefix.
        String base = root.equals("/") ? "" : root.replaceAll("/+$", "");
        // A path that is not strictly under root comes back unchanged, and root itself is returned
        // whole rather than as "".
        if (!full.startsWith(base + "/")) return full;
        return full.substring(base.length() + 1);
    }

    public static String join(String dir, String name) {
        return dir.equals("/") ? "/" + name : dir + "/" + name;
    }

    private static final Pattern HEX_AMP = Pattern.compile("[&§]#[0-9a-fA-F]{6}");
    private static final Pattern HEX_TAG = Pattern.compile("<#[0-9a-fA-F]{6}>");
    private static final Pattern MINI_TAG = Pattern.compile("</?[a-z_]+(?::[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern LEGACY = Pattern.compile("[&§][0-9a-fk-orA-FK-OR]");

    /** Strip hex, tag-style and legacy colour codes. */
    public static String stripColorCodes(CharSequence text) {
        // Hex forms go before LEGACY, which would otherwise remove only "&#" and leave the six hex
        // digits behind.
        String s = HEX_AMP.matcher(text).replaceAll("");
        s = HEX_TAG.matcher(s).replaceAll("");
        s = MINI_TAG.matcher(s).replaceAll("");
        return LEGACY.matcher(s).replaceAll("");
    }

    /** UTF-8 byte length without allocating the encoded bytes. */
    public static long utf8Length(CharSequence s) {
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Surrogate pairs count 3 + 3 = 6 here where UTF-8 uses 4, so for non-BMP text this is
            // an upper bound.
            if (c < 0x80) n += 1;
            else if (c < 0x800) n += 2;
            else n += 3;
        }
        return n;
    }

    /** The final path segment, or an empty string when there is none. */
    public static String fileName(Path p) {
        Path name = p.getFileName();
        return name == null ? "" : name.toString();
    }
}
