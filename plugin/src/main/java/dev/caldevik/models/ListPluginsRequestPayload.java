package dev.caldevik.models;

/**
 * A LIST_PLUGINS_REQUEST: summary, or with details.
 */
public final class ListPluginsRequestPayload {

    private Boolean details;

    public ListPluginsRequestPayload() {
    }

    public Boolean getDetails() {
        return details;
    }
}
