/*
 * Reads a share link's JSON; missing fields become empty strings and an expire of 0 rather than
 * raising an exception.
 */
package unnamed;

import org.json.JSONObject;

/// What a share link carries: the shared agent, its region and when the link expires (ms)
public class ShareConfig {
    public String agentId;
    public String region;
    public long expire;

    public ShareConfig(JSONObject json) {
        agentId = json.optString("agentId");
        region = json.optString("region");
        expire = json.optLong("expire");
    }
}
