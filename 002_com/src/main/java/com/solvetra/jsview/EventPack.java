package com.solvetra.jsview;

import org.json.JSONObject;

/**
 * The data of an event sent to JS through ViewProxy.emitEvent.
 */
public class EventPack {
    public static final String eventTag = "EventPack";

    private final JSONObject data;

    public EventPack(JSONObject data) {
        this.data = data;
    }

    public JSONObject toJsonObject() {
        return data;
    }
}
