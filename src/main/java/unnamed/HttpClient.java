/*
 * Sends one JSON POST per call on a fresh thread and returns either the parsed JSON reply or a
 * failure with a status and message, through an HttpCallback posted to the main looper. Session
 * keeps a default base address; a per-call url replaces it, and the system property replaces both.
 * A non-2xx status, a network error and a reply that is not a JSON object all end in onFailure.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/// JSON over HTTP to the app service
public class HttpClient {
    /** A system property that, when set, replaces the app service's address, e.g. http://127.0.0.1:8080. */
    public static final String SERVICE_URL_PROPERTY = "agentchat.serviceUrl";

    public static class Session {
        public final String baseUrl;

        public Session(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        /** POSTs body as JSON to url (or baseUrl when empty) plus path, off the main thread. */
        public void post(String url, String path, Map<String, String> headers, JSONObject body,
                         HttpRequest.HttpCallback callback) {
            // System.getProperty returns the property whenever it is set, so it wins even over an
            // explicit url; otherwise a null or empty url falls back to baseUrl.
            String base = System.getProperty(SERVICE_URL_PROPERTY, TextUtils.isEmpty(url) ? baseUrl : url);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // Stays -1 until a response code is read, so connection and write failures report
                // -1, while HTTP errors and 2xx bodies that fail to parse report the real status.
                int status = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (headers != null) {
                        // Applied after Content-Type, so a caller header with the same name
                        // replaces it.
                        headers.forEach(connection::setRequestProperty);
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    status = connection.getResponseCode();
                    boolean ok = status / 100 == 2;
                    // An error status puts its body on getErrorStream, which may be null; readAll
                    // then returns an empty string.
                    String text = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                    if (!ok) {
                        throw new Exception("HTTP " + status + ": " + text);
                    }
                    JSONObject json = new JSONObject(text);
                    mainHandler.post(() -> callback.onSuccess(json));
                } catch (Exception e) {
                    // Lambdas need effectively final values, so status and message are copied
                    // first.
                    int code = status;
                    String message = e.getMessage();
                    mainHandler.post(() -> callback.onFailure(code, message));
                }
            }).start();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
