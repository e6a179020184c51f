package dev.caldevik.models;

/**
 * stat: the path to look at.
 */
public final class FsStatArgs {

    private String path;

    public FsStatArgs() {
    }

    public String getPath() {
        return path;
    }
}
