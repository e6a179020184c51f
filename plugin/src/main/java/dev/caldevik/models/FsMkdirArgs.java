package dev.caldevik.models;

/**
 * mkdir: a folder, with any missing parents.
 */
public final class FsMkdirArgs {

    private String path;

    public FsMkdirArgs() {
    }

    public String getPath() {
        return path;
    }
}
