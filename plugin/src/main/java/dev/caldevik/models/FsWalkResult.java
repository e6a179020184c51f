/*
 * Returns a walk's outcome: the files found, the skipped groups each with a reason, count and
 * examples, and the folders counted in bulk instead of walked. Unlike most result models it has
 * getters, and FsGrepResult carries the same bulk list type and a walk truncation flag.
 */
package dev.caldevik.models;

import java.util.List;

/**
 * What a walk found, what it skipped and why, and the folders reported in bulk.
 */
public final class FsWalkResult {

    private List<FsFoundFile> files;
    private List<FsSkipped> skipped;
    private List<FsBulkDir> bulk;
    private Boolean truncated;

    public FsWalkResult(List<FsFoundFile> files, List<FsSkipped> skipped, List<FsBulkDir> bulk,
            Boolean truncated) {
        this.files = files;
        this.skipped = skipped;
        this.bulk = bulk;
        this.truncated = truncated;
    }

    public List<FsFoundFile> getFiles() {
        return files;
    }

    public List<FsSkipped> getSkipped() {
        return skipped;
    }

    public List<FsBulkDir> getBulk() {
        return bulk;
    }

    public Boolean getTruncated() {
        return truncated;
    }
}
