package dev.caldevik.models;

/**
 * One entry of a listing.
 */
public final class FsEntry {

    /** D for a directory, F for anything else. */
    public enum Type {
        D, F
    }

    private String name;
    private Type type;
    private Double size;
    private Double mtime;

    public FsEntry(String name, Type type, Double size, Double mtime) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.mtime = mtime;
    }
}
