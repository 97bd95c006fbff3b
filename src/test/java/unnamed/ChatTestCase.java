/*
 * Base class for the engine tests, run under Robolectric. Before each test it resets the shared IM
 * engine and builds a fresh AgentChatManager with itself as AuthProvider. Every callback the
 * engine makes is recorded in a list for the tests to assert on. Engine work runs on the main
 * looper, so tests move it on by hand through idle and await. The token field answers every token
 * request, letting a test choose what the next login or renewal receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aliyun.im.AliVCIMEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import unnamed.AgentChatBase.AgentState;
import unnamed.AgentChatBase.EngineState;
import unnamed.AgentChatBase.MessageState;
import unnamed.AgentChatBase.PlaybackState;

/** Runs the engine against the IM and agent stand-ins, recording what the chat screen hears. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestCase implements AuthProvider {
    /**
     * A random session per test instance keeps each test's chat in its own session.
     */
    protected final String session = "session-" + UUID.randomUUID();
    protected AgentChatManager manager;
    /**
     * Returned as-is by requestAuthToken; tests set it to null or a different token to steer the
     * next request.
     */
    protected AuthToken token;
    protected final List<String> tokenRequests = new ArrayList<>();
    protected final List<EngineState> engineStates = new ArrayList<>();
    protected final List<AgentState> agentStates = new ArrayList<>();
    protected final List<ChatError> errors = new ArrayList<>();
    protected final List<ChatMessage> updated = new ArrayList<>();
    protected final List<PlaybackState> playback = new ArrayList<>();
    protected final List<String> customMessages = new ArrayList<>();

    /**
     * The IM engine singleton and RegionSetting.current are static, so they are reset first or
     * they would carry over from the previous test. Public so a test can call it again to start
     * over.
     */
    @Before
    public void resetEngine() {
        AliVCIMEngine.instance().unInit();
        RegionSetting.current = RegionSetting.RegionType.AUTO;
        manager = new AgentChatManager(RuntimeEnvironment.getApplication());
        manager.setAuthProvider(this);
        token = tokenFor("token-1");
    }

    /**
     * Only the token value differs between callers; the other fields stay fixed so signatures and
     * login data stay the same.
     */
    protected static AuthToken tokenFor(String token) {
        return new AuthToken(new JSONObject(java.util.Map.of("app_id", "app-1", "app_sign", "sign-1",
                "token", token, "nonce", "nonce-1", "role", "user", "timestamp", 1700000000L)));
    }

    protected void connect(String agentId) {
        manager.startChat(new UserInfo("user-1", "device-1"), new AgentInfo(agentId), session);
        await(() -> manager.currentEngineState() == EngineState.Connected);
    }

    /** Sends text and waits for the whole answer; returns the agent's message. */
    protected ChatMessage chat(String text) {
        SendRequest request = new SendRequest(AgentChatBase.MessageType.Text, text);
        manager.sendMessage(request, null);
        // agentMessage is null until the first frame of the answer arrives, so both checks are
        // needed.
        await(() -> agentMessage(request.requestId) != null
                && agentMessage(request.requestId).state == MessageState.Finished);
        return agentMessage(request.requestId);
    }

    /** Sends text and waits for the first part of the answer; returns the agent's message. */
    protected ChatMessage startAnswer(String text) {
        SendRequest request = new SendRequest(AgentChatBase.MessageType.Text, text);
        manager.sendMessage(request, null);
        // Returns while the answer is still Printing, so the round is running and
        // manager.currentRound is set.
        await(() -> agentMessage(request.requestId) != null
                && agentMessage(request.requestId).state == MessageState.Printing);
        return agentMessage(request.requestId);
    }

    /** A listener that collects the messages that succeed and fails the test on an error. */
    protected static MessageListener collectInto(List<ChatMessage> messages) {
        return new MessageListener() {
            public void onSuccess(ChatMessage message) {
                messages.add(message);
            }

            public void onError(ChatMessage message, ChatError error) {
                throw new AssertionError(error.message);
            }
        };
    }

    /**
     * The agent's answer shares its messageId with the request, so the owner id tells it apart
     * from the user's copy.
     */
    protected ChatMessage agentMessage(String requestId) {
        for (ChatMessage message : manager.dialogueList) {
            if (message.messageId.equals(requestId) && message.ownerId.equals(manager.agentInfo.agentId)) {
                return message;
            }
        }
        return null;
    }

    protected ChatError lastError() {
        // Fails with a message instead of an index error when nothing was reported.
        assertTrue("an error was reported", errors.size() > 0);
        return errors.get(errors.size() - 1);
    }

    protected static void assertCode(AgentChatBase.ErrorCode code, ChatError error) {
        // Error codes are ErrorCode ordinals, and the error's own text becomes the failure
        // message.
        assertEquals(error.message, code.ordinal(), error.code);
    }

    /** Runs the main looper, moving its clock on, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // At most 300 rounds of 100 ms of looper time. The real 5 ms sleep in each round gives
        // work on other threads time to progress before the condition is checked again.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached on timeout as well, so a condition that never holds fails here.
        assertTrue("condition reached", condition.getAsBoolean());
    }

    protected static void idle(long millis) {
        // Moves the main looper's clock on by millis and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    public void requestAuthToken(String userId, AuthTokenCallback callback) {
        tokenRequests.add(userId);
        callback.onAuthToken(token);
    }

    @Override
    public void onAgentStateChanged(AgentState state, String requestId) {
        agentStates.add(state);
    }

    @Override
    public void onEngineStateChanged(EngineState oldState, EngineState newState) {
        engineStates.add(newState);
    }

    @Override
    public void onError(ChatError error, String requestId) {
        errors.add(error);
    }

    @Override
    public void onPlaybackStateChanged(ChatMessage message, PlaybackState state) {
        playback.add(state);
    }

    @Override
    public void onCustomMessage(String message) {
        customMessages.add(message);
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
        updated.add(message);
    }

    /**
     * Additions are not recorded; tests read manager.dialogueList instead.
     */
    @Override
    public void onMessageAdded(ChatMessage message) {
    }
}
