package quest.side.vr.models;

import org.json.JSONObject;

/**
 * Receives the JSON result of an API request.
 */
public interface OnAPIRequestComplete {
    void done(JSONObject result);
}
