/*
 * Reports a finished push: how many bytes were uploaded and their SHA-256 digest.
 */
package dev.caldevik.models;

/**
 * The answer to push.
 */
public final class FsPushResult {

    private Double bytes;
    private String sha256;

    public FsPushResult(Double bytes, String sha256) {
        this.bytes = bytes;
        this.sha256 = sha256;
    }
}
