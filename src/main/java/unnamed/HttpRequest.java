/*
 * Serves only as a namespace for the callback that HttpClient uses to return a reply.
 */
package unnamed;

import org.json.JSONObject;

public class HttpRequest {
    /** Called on the main thread. */
    public interface HttpCallback {
        void onSuccess(JSONObject json);

        /** code is the HTTP status, or -1 when there was none. */
        void onFailure(int code, String message);
    }
}
