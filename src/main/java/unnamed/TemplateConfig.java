/*
 * Merges a free-form JSON settings string and a chosen voice into one JSON string.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/// The agent's template settings sent with each query; the chosen voice goes under messageChat
public class TemplateConfig {
    public String config;
    public String voiceId;

    /** config is a JSON object string of further settings, or empty. */
    public TemplateConfig(String config, String voiceId) {
        this.config = config;
        this.voiceId = voiceId;
    }

    public String toJsonString() {
        try {
            JSONObject json = config == null || config.isEmpty() ? new JSONObject() : new JSONObject(config);
            if (voiceId != null && !voiceId.isEmpty()) {
                // An existing messageChat object keeps its other keys and gains voiceId, e.g.
                // {"messageChat":{"a":1}} with voice v1 gives
                // {"messageChat":{"a":1,"voiceId":"v1"}}; a missing or non-object messageChat is
                // replaced.
                JSONObject messageChat = json.optJSONObject("messageChat");
                if (messageChat == null) {
                    messageChat = new JSONObject();
                    json.put("messageChat", messageChat);
                }
                messageChat.put("voiceId", voiceId);
            }
            return json.toString();
        } catch (JSONException e) {
            Logger.e("templateConfig is not json: " + config);
            return "{}";
        }
    }
}
