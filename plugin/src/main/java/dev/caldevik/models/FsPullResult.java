/*
 * Reports a finished pull: bytes written, their SHA-256 digest, and whether the target file was
 * newly created.
 */
package dev.caldevik.models;

/**
 * The answer to pull.
 */
public final class FsPullResult {

    private Double bytes;
    private String sha256;
    private Boolean created;

    public FsPullResult(Double bytes, String sha256, Boolean created) {
        this.bytes = bytes;
        this.sha256 = sha256;
        this.created = created;
    }
}
