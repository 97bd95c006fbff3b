/*
 * Copies each field from the token JSON; optString and optLong give an empty string or 0 for a
 * missing key instead of throwing, so absent fields pass silently.
 */
package unnamed;

import org.json.JSONObject;

/// The credentials the IM login needs, read from the app service's token JSON
public class AuthToken {
    public String appId;
    public String appSign;
    public String token;
    public String nonce;
    public String role;
    public long timestamp;

    public AuthToken(JSONObject json) {
        appId = json.optString("app_id");
        appSign = json.optString("app_sign");
        token = json.optString("token");
        nonce = json.optString("nonce");
        role = json.optString("role");
        timestamp = json.optLong("timestamp");
    }
}
