package dev.caldevik.models;

/**
 * A folder with more readable files than the bulk threshold, reported by count and not walked.
 */
public final class FsBulkDir {

    private String path;
    private Long count;

    public FsBulkDir(String path, Long count) {
        this.path = path;
        this.count = count;
    }
}
