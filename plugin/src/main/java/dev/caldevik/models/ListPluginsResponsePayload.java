/*
 * Answers a plugin listing with the request id and one Plugin per installed plugin, in summary or
 * detailed form.
 */
package dev.caldevik.models;

import java.util.List;

/**
 * The answer to LIST_PLUGINS_REQUEST.
 */
public final class ListPluginsResponsePayload {

    private String requestId;
    private List<Plugin> plugins;

    public ListPluginsResponsePayload(String requestId, List<Plugin> plugins) {
        this.requestId = requestId;
        this.plugins = plugins;
    }
}
