package dev.caldevik.models;

/**
 * A file a merge replaced, and where in the recycle bin the old one went.
 */
public final class FsReplaced {

    private String path;
    private String trashPath;

    public FsReplaced(String path, String trashPath) {
        this.path = path;
        this.trashPath = trashPath;
    }
}
