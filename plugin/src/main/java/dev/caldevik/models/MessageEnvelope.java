package dev.caldevik.models;

import java.util.UUID;

/**
 * One message on the socket, either way: an id, when it was sent, which way it goes, what it
 * is, and the action's own payload. Requests from the bridge are read into it too.
 */
public final class MessageEnvelope {

    /** Which way a message goes. */
    public enum Direction {
        TO_BRIDGE
    }

    /** What a message is: the requests the bridge sends, and the plugin's answers and reports. */
    public enum Action {
        EXECUTE_COMMAND, FETCH_LOGS_REQUEST, GET_SERVER_STATUS_REQUEST, LIST_PLUGINS_REQUEST, GET_SERVER_ENVIRONMENT_REQUEST, FS_REQUEST, EXECUTE_COMMAND_RESPONSE, FETCH_LOGS_RESPONSE, GET_SERVER_STATUS_RESPONSE, LIST_PLUGINS_RESPONSE, GET_SERVER_ENVIRONMENT_RESPONSE, FS_RESPONSE, FS_PROGRESS, PLUGIN_HEALTH
    }

    private UUID messageId;
    private Double timestamp;
    private Direction direction;
    private Action action;
    private Object payload;

    public MessageEnvelope() {
    }

    public MessageEnvelope(UUID messageId, Double timestamp, Direction direction, Action action,
            Object payload) {
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.direction = direction;
        this.action = action;
        this.payload = payload;
    }

    public UUID getMessageId() {
        return messageId;
    }
}
