package dev.caldevik.models;

import java.util.List;

/**
 * One page of a listing. {@code nextCursor} is where the next page starts, null after the last.
 */
public final class FsListResult {

    private List<FsEntry> entries;
    private Long nextCursor;
    private Long total;

    public FsListResult(List<FsEntry> entries, Long nextCursor, Long total) {
        this.entries = entries;
        this.nextCursor = nextCursor;
        this.total = total;
    }
}
