package dev.caldevik.models;

import java.util.List;
import java.util.UUID;

/**
 * The answer to FETCH_LOGS_REQUEST: the log lines, oldest first.
 */
public final class FetchLogsResponsePayload {

    private UUID requestId;
    private List<String> lines;

    public FetchLogsResponsePayload(UUID requestId, List<String> lines) {
        this.requestId = requestId;
        this.lines = lines;
    }
}
