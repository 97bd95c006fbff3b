/*
 * Drives AgentChatManager end to end under Robolectric, with this class both supplying auth tokens
 * and receiving every engine event. Each step starts an asynchronous action, then runUntil idles
 * the main looper until a callback has set a flag or the engine reports a state: connect, two
 * questions counted through onMessageUpdated, the history query, then disconnect. The fields chat,
 * answers and historyShown are the state that run shares with the callbacks, all of which arrive
 * while the main looper is idled.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AgentChatBase.AgentState;
import unnamed.AgentChatBase.EngineState;
import unnamed.AgentChatBase.MessageState;
import unnamed.AgentChatBase.MessageType;
import unnamed.AgentChatBase.PlaybackState;
import unnamed.AgentChatManager;
import unnamed.AgentInfo;
import unnamed.AuthProvider;
import unnamed.AuthToken;
import unnamed.AuthTokenCallback;
import unnamed.ChatError;
import unnamed.ChatMessage;
import unnamed.QueryCallback;
import unnamed.QueryParams;
import unnamed.SendRequest;
import unnamed.UserInfo;

/**
 * A chat screen's use of the engine, with Robolectric as its Android host: it connects, asks two
 * questions, prints the agent's answers, then the history. Run it with
 * mvn -B -q test -Dtest=ChatExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample implements AuthProvider {
    private AgentChatManager chat;
    private int answers;
    private boolean historyShown;

    @Test
    public void run() throws Exception {
        chat = new AgentChatManager(RuntimeEnvironment.getApplication());
        // Registered before startChat; this object answers requestAuthToken and receives all of
        // the callbacks below.
        chat.setAuthProvider(this);
        // The agent id given here must equal the ownerId tested in onMessageUpdated, or answers
        // never counts up and each wait below runs to its limit.
        chat.startChat(new UserInfo("demo-user", "demo-device"), new AgentInfo("agent-demo"), "demo-session");
        runUntil(() -> chat.currentEngineState() == EngineState.Connected);
        System.out.println("voices: " + chat.getVoiceIds());

        String[] questions = {"Hello, agent!", "What can you do?"};
        for (int i = 0; i < questions.length; i++) {
            System.out.println("user: " + questions[i]);
            // With a null listener, progress is followed only through the AuthProvider callbacks.
            chat.sendMessage(new SendRequest(MessageType.Text, questions[i]), null);
            // answered copies i + 1 because a lambda may capture only effectively final locals;
            // the first question waits for answers == 1, the second for answers == 2.
            int answered = i + 1;
            runUntil(() -> answers == answered);
        }

        // Both outcomes set historyShown, so the wait below ends on success and on error alike.
        chat.queryMessageList(new QueryParams(), new QueryCallback() {
            @Override
            public void onSuccess(List<ChatMessage> messages) {
                System.out.println("history:");
                for (ChatMessage message : messages) {
                    System.out.println("  " + message.timestamp + " " + message.ownerId + ": " + message.text);
                }
                historyShown = true;
            }

            @Override
            public void onError(ChatError error) {
                System.out.println("history failed: " + error.code + " " + error.message);
                historyShown = true;
            }
        });
        runUntil(() -> historyShown);
        // The true argument asks for logout as well; the run then waits until the engine reports
        // Init again.
        chat.disconnect(true);
        runUntil(() -> chat.currentEngineState() == EngineState.Init);
    }

    /**
     * Advances the Robolectric main looper 50 ms at a time, running whatever was posted to it,
     * until done holds or 200 steps (10 s of looper time) have passed; in the second case it
     * returns without failing.
     */
    private static void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Override
    public void requestAuthToken(String userId, AuthTokenCallback callback) {
        try {
            // JSONObject.put declares JSONException, hence the catch; the token is built from the
            // user id and handed over before this method returns.
            callback.onAuthToken(new AuthToken(new JSONObject()
                    .put("app_id", "demo-app").put("app_sign", "demo-sign").put("token", "demo-token-" + userId)
                    .put("nonce", "demo-nonce").put("role", "user").put("timestamp", 1700000000L)));
        } catch (Exception e) {
            callback.onAuthToken(null);
        }
    }

    @Override
    public void onAgentStateChanged(AgentState state, String requestId) {
        System.out.println("agent state: " + state);
    }

    @Override
    public void onEngineStateChanged(EngineState oldState, EngineState newState) {
        System.out.println("engine: " + oldState + " -> " + newState);
    }

    @Override
    public void onError(ChatError error, String requestId) {
        System.out.println("error " + error.code + ": " + error.message);
    }

    @Override
    public void onPlaybackStateChanged(ChatMessage message, PlaybackState state) {
        System.out.println("playback: " + state);
    }

    @Override
    public void onCustomMessage(String message) {
        System.out.println("custom message: " + message);
    }

    @Override
    public void onMessageUpdated(ChatMessage message) {
        // Only a Finished update of an agent-demo message counts as an answer; updates in any
        // other state, such as Printing, are ignored.
        if (message.ownerId.equals("agent-demo") && message.state == MessageState.Finished) {
            System.out.println("agent: " + message.text);
            answers++;
        }
    }

    @Override
    public void onMessageAdded(ChatMessage message) {
        System.out.println("message added: " + message.text);
    }
}
