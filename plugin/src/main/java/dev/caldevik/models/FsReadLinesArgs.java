package dev.caldevik.models;

/**
 * readLines: {@code limit} lines from the 1-based line {@code offset}, each clipped at
 * {@code maxLineChars}, the window closing early at {@code maxBytes}; {@code gzip} reads through gunzip.
 */
public final class FsReadLinesArgs {

    private String path;
    private Long offset;
    private Long limit;
    private Long maxLineChars;
    private Long maxBytes;
    private Boolean gzip;

    public FsReadLinesArgs() {
    }

    public String getPath() {
        return path;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getLimit() {
        return limit;
    }

    public Long getMaxLineChars() {
        return maxLineChars;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }

    public Boolean getGzip() {
        return gzip;
    }
}
