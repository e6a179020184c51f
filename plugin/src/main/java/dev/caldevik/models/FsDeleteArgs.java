package dev.caldevik.models;

/**
 * delete: a path, a folder with its contents when recursive.
 */
public final class FsDeleteArgs {

    private String path;
    private Boolean recursive;

    public FsDeleteArgs() {
    }

    public String getPath() {
        return path;
    }

    public Boolean getRecursive() {
        return recursive;
    }
}
