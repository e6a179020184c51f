package dev.caldevik.models;

import java.util.List;

/**
 * What a grep found: the rendered lines, the hits per file, what was read, what was left unread
 * and what stopped it.
 */
public final class FsGrepResult {

    /** What stopped the reading. */
    public enum StoppedBy {
        BUDGET, DEADLINE
    }

    /** What stopped the walk. */
    public enum WalkStoppedBy {
        BUDGET, DEADLINE
    }

    private List<String> output;
    private List<FsFileHits> fileHits;
    private Long total;
    private Long filesRead;
    private Double bytesRead;
    private Long unreadCount;
    private List<FsFoundFile> unreadLargest;
    private StoppedBy stoppedBy;
    private Boolean walkTruncated;
    private WalkStoppedBy walkStoppedBy;
    private List<FsBulkDir> bulk;
    private Boolean outputTruncated;

    public FsGrepResult(List<String> output, List<FsFileHits> fileHits, Long total, Long filesRead,
            Double bytesRead, Long unreadCount, List<FsFoundFile> unreadLargest, StoppedBy stoppedBy,
            Boolean walkTruncated, WalkStoppedBy walkStoppedBy, List<FsBulkDir> bulk,
            Boolean outputTruncated) {
        this.output = output;
        this.fileHits = fileHits;
        this.total = total;
        this.filesRead = filesRead;
        this.bytesRead = bytesRead;
        this.unreadCount = unreadCount;
        this.unreadLargest = unreadLargest;
        this.stoppedBy = stoppedBy;
        this.walkTruncated = walkTruncated;
        this.walkStoppedBy = walkStoppedBy;
        this.bulk = bulk;
        this.outputTruncated = outputTruncated;
    }
}
