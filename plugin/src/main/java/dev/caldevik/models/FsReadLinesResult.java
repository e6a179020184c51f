package dev.caldevik.models;

import java.util.List;

/**
 * A window of lines, the file's total line count, the 1-based line the window starts at, and
 * whether the byte cap cut the window short.
 */
public final class FsReadLinesResult {

    private List<String> lines;
    private Long total;
    private Long offset;
    private Boolean cut;

    public FsReadLinesResult(List<String> lines, Long total, Long offset, Boolean cut) {
        this.lines = lines;
        this.total = total;
        this.offset = offset;
        this.cut = cut;
    }
}
