package quest.side.vr.models;

import org.json.JSONObject;

/**
 * Receives the JSON result of an API request, or null when the request failed.
 */
public interface OnAPIRequestComplete {
    void done(JSONObject result);
}
