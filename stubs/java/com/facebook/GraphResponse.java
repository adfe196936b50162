/*
 * Stand-in for the Facebook SDK's Graph API response (com.facebook.GraphResponse): the JSON answer.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "GraphResponse " + json;
    }
}
