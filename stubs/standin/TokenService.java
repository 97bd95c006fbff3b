// Stand-in for the app service that signs chat tokens for shared agents (see README): a small HTTP
// server on 127.0.0.1 at a free port. POST /api/v1/aiagent/generateMessageChatToken answers the token
// JSON that AuthToken reads, computed from the request's ai_agent_id, user_id and expire; a request
// without them gets 400, any other path 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class TokenService implements AutoCloseable {
    public static final String PATH = "/api/v1/aiagent/generateMessageChatToken";
    public static final String APP_ID = "share-app";

    private final HttpServer server;

    public TokenService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The signature of a token: SHA-256, in hex, of its parts joined by ":". */
    public static String sign(String... parts) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join(":", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String body = "{\"message\":\"not found\"}";
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals(PATH)) {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                String agentId = request.optString("ai_agent_id");
                String userId = request.optString("user_id");
                if (agentId.isEmpty() || userId.isEmpty()) {
                    throw new IllegalArgumentException("ai_agent_id and user_id are required");
                }
                long timestamp = System.currentTimeMillis() / 1000 + request.optLong("expire", 3600);
                String appSign = sign(APP_ID, agentId).substring(0, 16);
                String nonce = sign(agentId, userId, String.valueOf(timestamp)).substring(0, 16);
                JSONObject token = new JSONObject()
                        .put("app_id", APP_ID)
                        .put("app_sign", appSign)
                        .put("nonce", nonce)
                        .put("role", "user")
                        .put("timestamp", timestamp)
                        .put("token", sign(APP_ID, appSign, userId, nonce, String.valueOf(timestamp)));
                status = 200;
                body = token.toString();
            } catch (Exception e) {
                status = 400;
                body = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
