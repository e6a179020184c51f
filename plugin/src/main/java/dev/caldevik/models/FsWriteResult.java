/*
 * Reports a write: whether the file was newly created, and whether its content was left unchanged.
 */
package dev.caldevik.models;

/**
 * The answer to write.
 */
public final class FsWriteResult {

    private Boolean created;
    private Boolean unchanged;

    public FsWriteResult(Boolean created, Boolean unchanged) {
        this.created = created;
        this.unchanged = unchanged;
    }
}
