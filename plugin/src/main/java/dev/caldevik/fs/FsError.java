/*
 * Carries a filesystem failure meant for the caller: a FsResponsePayload.Code that classifies it
 * plus a ready-made sentence, with factories for the not-found, is-a-directory and not-a-directory
 * cases.
 */
package dev.caldevik.fs;

import dev.caldevik.models.FsResponsePayload;

/**
 * A filesystem tool failure that is meant to be read. Its message is the
 * sentence the caller will see; the {@link FsResponsePayload.Code} classifies
 * the same situation.
 */
public final class FsError extends Exception {

    private final FsResponsePayload.Code code;

    public FsError(FsResponsePayload.Code code, String message) {
        super(message);
        this.code = code;
    }

    public FsResponsePayload.Code code() {
        return code;
    }

    /**
     * Each factory puts the given path verbatim into the message, so notFound("a/b") reads "No
     * such file or directory: a/b".
     */
    public static FsError notFound(String path) {
        return new FsError(FsResponsePayload.Code.NOT_FOUND, "No such file or directory: " + path);
    }

    public static FsError isDirectory(String path) {
        return new FsError(FsResponsePayload.Code.IS_DIRECTORY, path + " is a directory.");
    }

    public static FsError notDirectory(String path) {
        return new FsError(FsResponsePayload.Code.NOT_DIRECTORY, path + " is not a directory.");
    }
}
