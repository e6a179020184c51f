package dev.caldevik.models;

/**
 * A FETCH_LOGS_REQUEST: the last {@code tail} lines of the log, less the first {@code head} of them.
 */
public final class FetchLogsRequestPayload {

    private Long tail;
    private Long head;

    public FetchLogsRequestPayload() {
    }

    public Long getTail() {
        return tail;
    }

    public Long getHead() {
        return head;
    }
}
