package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The trust boundary: maps a posix path under the server's folder to a host {@link Path}
 * without escaping it, and maps a host path back to posix.
 *
 * <p>Rules: the root is canonicalised to its real location; empty and {@code .} segments are
 * skipped, so leading slashes name the root; segments are appended one at a time;
 * {@code ..} is rejected outright rather than folded; a segment holding NUL is rejected,
 * and on Windows so is one holding {@code :} or {@code \}; links are followed, and what they
 * reach must lie under the root too.
 */
public final class PathJail {

    private static final boolean WINDOWS =
        System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private final Path root;

    /** Throws if the folder does not exist. */
    public PathJail(Path root) throws IOException {
        // Canonicalising the root makes the prefix check in resolve compare against its real
        // location.
        this.root = root.toAbsolutePath().normalize().toRealPath();
    }

    public Path root() {
        return root;
    }

    /** Resolve a posix path under the root. Throws {@code OUTSIDE_ROOT} rather than escape. */
    public Path resolve(String posixPath) throws FsError {
        if (posixPath == null) {
            throw outside("(no path)");
        }
        Path p = root;
        // Appending one segment at a time means no segment can hold a separator that reshapes the
        // path.
        for (String segment : posixPath.split("/")) {
            // Leading slashes split into empty segments: stripped, as are `.` and doubles.
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                throw outside(posixPath);
            }
            // On Windows, a colon could name a drive or stream and a backslash could act as a
            // separator.
            if (WINDOWS && (segment.indexOf(':') >= 0 || segment.indexOf('\\') >= 0)) {
                throw outside(posixPath);
            }
            if (segment.indexOf('\0') >= 0) {
                throw outside(posixPath);
            }
            p = p.resolve(segment);
        }
        // Re-check the normalised result against the root, then the real location of its deepest
        // existing part, so a symbolic link cannot lead out of the folder.
        Path existing = p;
        while (!existing.equals(root) && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        try {
            if (!p.normalize().startsWith(root) || !existing.toRealPath().startsWith(root)) {
                throw outside(posixPath);
            }
        } catch (IOException e) {
            throw outside(posixPath);
        }
        return p;
    }

    /** Map a host path back to posix under the root, with {@code /} separators. */
    public String toPosix(Path absolute) {
        Path rel = root.relativize(absolute.toAbsolutePath().normalize());
        StringBuilder sb = new StringBuilder();
        for (Path part : rel) {
            sb.append('/').append(part.toString());
        }
        // The root itself maps to "/".
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static FsError outside(String path) {
        return new FsError(
            FsResponsePayload.Code.OUTSIDE_ROOT,
            path + " is outside the server's folder."
        );
    }
}
