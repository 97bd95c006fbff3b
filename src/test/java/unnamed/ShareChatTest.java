/*
 * Tests opening a shared agent. A share link is base64 JSON holding an agent id and an expiry.
 * parseShareConfig turns it into a ShareConfig, and generateShareChat exchanges that config with
 * the token service for an AgentInfo and an AuthToken. Those are then used to start a chat as the
 * guest. Each test runs its own TokenService, found by HttpClient through a system property. The
 * second test shows which configs are refused locally and which by the service.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TokenService;
import unnamed.AgentChatBase.EngineState;
import unnamed.AgentChatBase.ErrorCode;

/** Opening a shared agent: the share link, the chat token and the chat it opens. */
public class ShareChatTest extends ChatTestCase {
    private TokenService service;
    /**
     * Collects either an AgentInfo followed by an AuthToken, or a single ChatError, in callback
     * order.
     */
    private final List<Object> results = new ArrayList<>();
    private final ShareCallback callback = new ShareCallback() {
        public void onSuccess(AgentInfo agentInfo, AuthToken authToken) {
            results.add(agentInfo);
            results.add(authToken);
        }

        public void onError(ChatError error) {
            results.add(error);
        }
    };

    /**
     * HttpClient reads the service URL from this system property; it is cleared after each test so
     * later tests do not reach a closed service.
     */
    @Before
    public void startService() throws Exception {
        service = new TokenService();
        System.setProperty(HttpClient.SERVICE_URL_PROPERTY, service.url());
    }

    @After
    public void stopService() {
        System.clearProperty(HttpClient.SERVICE_URL_PROPERTY);
        service.close();
    }

    @Test
    public void aShareLinkOpensAChat() throws Exception {
        ShareConfig config = manager.parseShareConfig(link("agent-shared", System.currentTimeMillis() + 60_000));
        assertEquals("agent-shared", config.agentId);
        // The link has no region, so the parsed region is the empty string.
        assertEquals("", config.region);

        manager.generateShareChat(config, "guest-1", callback);
        await(() -> results.size() == 2);
        AgentInfo agent = (AgentInfo) results.get(0);
        AuthToken shared = (AuthToken) results.get(1);
        // The region comes back as cn-shanghai although the link gave none.
        assertEquals("cn-shanghai", agent.region);
        // The token equals TokenService.sign over app id, app sign, the guest's user id, nonce and
        // timestamp, so it was issued for guest-1.
        assertEquals(TokenService.sign(shared.appId, shared.appSign, "guest-1", shared.nonce,
                String.valueOf(shared.timestamp)), shared.token);

        // The shared token becomes what requestAuthToken hands back, so the guest login uses it.
        token = shared;
        manager.startChat(new UserInfo("guest-1", "d"), agent, session);
        await(() -> manager.currentEngineState() == EngineState.Connected);
    }

    @Test
    public void refusesBadExpiredAndRejectedConfigs() throws Exception {
        assertNull(manager.parseShareConfig("not base64 json"));

        // A null config, and one whose expire of 1 lies far in the past, both fail with
        // InvalidParam before any request. That is why both results are present without waiting.
        manager.generateShareChat(null, "guest-1", callback);
        manager.generateShareChat(manager.parseShareConfig(link("agent-old", 1)), "guest-1", callback);
        assertEquals(2, results.size());
        assertCode(ErrorCode.InvalidParam, (ChatError) results.get(0));
        assertCode(ErrorCode.InvalidParam, (ChatError) results.get(1));

        // The service refuses a config without an agent; only that request reaches it.
        manager.generateShareChat(manager.parseShareConfig(link("", System.currentTimeMillis() + 60_000)),
                "guest-1", callback);
        // The service's HTTP 400 is passed through as the error code.
        await(() -> results.stream().anyMatch(r -> r instanceof ChatError && ((ChatError) r).code == 400));
        // A real pause plus a looper idle shows that no second callback arrives for the refused
        // request.
        Thread.sleep(200);
        idle(100);
        assertEquals(3, results.size());
    }

    /**
     * The expire value is in epoch milliseconds, matching System.currentTimeMillis in the callers.
     */
    private static String link(String agentId, long expire) throws Exception {
        String json = new JSONObject().put("agentId", agentId).put("expire", expire).toString();
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
