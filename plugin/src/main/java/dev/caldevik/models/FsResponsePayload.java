package dev.caldevik.models;

/**
 * The one answer to an FS_REQUEST: {@code result} when ok, else {@code code} and a message
 * meant to be read.
 */
public final class FsResponsePayload {

    /** Why a file operation failed. */
    public enum Code {
        DISABLED, BUSY, UNSUPPORTED, OUTSIDE_ROOT, NOT_FOUND, IS_DIRECTORY, NOT_DIRECTORY, EXISTS, CONFLICT, ACCESS_DENIED, LOCKED, TOO_LARGE, INVALID_PATTERN, IO_ERROR, INTERNAL
    }

    private String requestId;
    private Boolean ok;
    private Code code;
    private String message;
    private Object result;

    public FsResponsePayload(String requestId, Boolean ok, Code code, String message, Object result) {
        this.requestId = requestId;
        this.ok = ok;
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public String getRequestId() {
        return requestId;
    }
}
