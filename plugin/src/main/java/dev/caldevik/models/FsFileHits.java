package dev.caldevik.models;

/**
 * How many matching lines one file had.
 */
public final class FsFileHits {

    private String path;
    private Long count;

    public FsFileHits(String path, Long count) {
        this.path = path;
        this.count = count;
    }
}
