package dev.caldevik.models;

/**
 * The answer to stat. A missing path is {@code exists} false with zero size and time.
 */
public final class FsStatResult {

    /** D for a directory, F for anything else. */
    public enum Type {
        D, F
    }

    private Boolean exists;
    private Type type;
    private Double size;
    private Double mtime;

    public FsStatResult(Boolean exists, Type type, Double size, Double mtime) {
        this.exists = exists;
        this.type = type;
        this.size = size;
        this.mtime = mtime;
    }
}
