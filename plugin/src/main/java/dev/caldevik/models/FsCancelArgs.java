package dev.caldevik.models;

/**
 * cancel: the id of the request to stop.
 */
public final class FsCancelArgs {

    private String requestId;

    public FsCancelArgs() {
    }

    public String getRequestId() {
        return requestId;
    }
}
