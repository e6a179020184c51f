package dev.caldevik.models;

/**
 * The result of an operation that has nothing to report but success.
 */
public final class FsEmptyResult {

    public FsEmptyResult() {
    }
}
