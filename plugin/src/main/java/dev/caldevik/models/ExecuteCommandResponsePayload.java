package dev.caldevik.models;

import java.util.List;
import java.util.UUID;

/**
 * The answer to EXECUTE_COMMAND: the console output the command produced.
 */
public final class ExecuteCommandResponsePayload {

    private UUID requestId;
    private List<String> output;

    public ExecuteCommandResponsePayload(UUID requestId, List<String> output) {
        this.requestId = requestId;
        this.output = output;
    }
}
