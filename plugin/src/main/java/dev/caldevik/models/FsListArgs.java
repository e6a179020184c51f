package dev.caldevik.models;

/**
 * list: one page of a directory, from {@code cursor}, at most {@code maxEntries} entries and
 * about {@code maxBytes} of payload.
 */
public final class FsListArgs {

    private String path;
    private Long cursor;
    private Long maxEntries;
    private Long maxBytes;

    public FsListArgs() {
    }

    public String getPath() {
        return path;
    }

    public Long getCursor() {
        return cursor;
    }

    public Long getMaxEntries() {
        return maxEntries;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }
}
