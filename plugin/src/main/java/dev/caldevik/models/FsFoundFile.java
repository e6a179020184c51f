package dev.caldevik.models;

/**
 * One file a walk found. Folders, when asked for, end in a slash.
 */
public final class FsFoundFile {

    private String path;
    private Double size;
    private Double mtime;

    public FsFoundFile(String path, Double size, Double mtime) {
        this.path = path;
        this.size = size;
        this.mtime = mtime;
    }

    public String getPath() {
        return path;
    }

    public Double getSize() {
        return size;
    }
}
