/*
 * Drives the engine from start to finish. It covers login and voice ids, refused starts, streamed
 * text answers, a late stream end, interrupting, history paging and deletion. Every test connects
 * through the shared base class, then sends through the manager and steps the main looper until
 * the callbacks and dialogue list show the result. Assertions read both the lists the base class
 * records and the manager's own fields, such as currentRound, streamSession and dialogueList.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.AgentService;
import unnamed.AgentChatBase.AgentState;
import unnamed.AgentChatBase.EngineState;
import unnamed.AgentChatBase.ErrorCode;
import unnamed.AgentChatBase.MessageState;
import unnamed.AgentChatBase.MessageType;

/** Connect, text chat, interrupt, history and delete, end to end through the stand-ins. */
public class ChatEngineTest extends ChatTestCase {

    @Test
    public void connectsFetchesVoicesAndDisconnects() {
        connect("agent-1");
        // Connecting reports Connecting twice before Connected, and the sequence is asserted
        // exactly, so any added or removed transition fails here.
        assertEquals(Arrays.asList(EngineState.Connecting, EngineState.Connecting, EngineState.Connected), engineStates);
        // One token request, made for the connecting user.
        assertEquals(List.of("user-1"), tokenRequests);
        assertEquals(AgentService.VOICE_IDS, manager.getVoiceIds());

        // A second startChat on a connected manager is refused with InvalidEngineState.
        manager.startChat(new UserInfo("user-1", "d"), new AgentInfo("agent-1"), null);
        idle(100);
        assertCode(ErrorCode.InvalidEngineState, lastError());

        // A second engine for the same user reuses the login without a token.
        AgentChatManager second = new AgentChatManager(manager.context);
        second.startChat(new UserInfo("user-1", "d"), new AgentInfo("agent-1"), null);
        assertEquals(EngineState.Connected, second.currentEngineState());
        // No session was passed, so the session id is built as user id, underscore, agent id:
        // "user-1" and "agent-1" give "user-1_agent-1".
        assertEquals("user-1_agent-1", second.sessionId);
        // Still one request, because the second manager never called requestAuthToken.
        assertEquals(1, tokenRequests.size());

        manager.disconnect(true);
        // Disconnecting returns the engine to Init asynchronously, so the test waits rather than
        // asserting at once.
        await(() -> manager.currentEngineState() == EngineState.Init);
    }

    @Test
    public void refusesAnEmptyAgentAndANullToken() {
        // An empty agent id is rejected before any login, so the engine never leaves Init.
        manager.startChat(new UserInfo("user-1", "d"), new AgentInfo(""), session);
        idle(100);
        assertCode(ErrorCode.InvalidUserInfo, lastError());
        assertEquals(EngineState.Init, manager.currentEngineState());

        // A null token from requestAuthToken fails the login: ConnectFailed with InvalidAuthInfo.
        token = null;
        manager.startChat(new UserInfo("user-1", "d"), new AgentInfo("agent-1"), session);
        idle(100);
        assertEquals(EngineState.ConnectFailed, manager.currentEngineState());
        assertCode(ErrorCode.InvalidAuthInfo, lastError());

        // Called directly to discard the failed manager and build a fresh one before the next
        // attempt.
        resetEngine();
        // A token whose token value is empty fails the same way as a null token.
        token = tokenFor("");
        manager.startChat(new UserInfo("user-1", "d"), new AgentInfo("agent-1"), session);
        idle(100);
        assertEquals(EngineState.ConnectFailed, manager.currentEngineState());
        assertCode(ErrorCode.InvalidAuthInfo, lastError());
    }

    @Test
    public void answersTextInChunks() {
        connect("agent-1");
        SendRequest request = new SendRequest(MessageType.Text, "hello");
        List<ChatMessage> sent = new ArrayList<>();
        // sent receives the user's own message once it succeeds; the answer is found separately by
        // request id.
        manager.sendMessage(request, collectInto(sent));
        await(() -> agentMessage(request.requestId) != null
                && agentMessage(request.requestId).state == MessageState.Finished);
        assertEquals("hello", sent.get(0).text);
        assertEquals(MessageState.Finished, sent.get(0).state);
        ChatMessage answer = agentMessage(request.requestId);
        assertEquals("You said: hello", answer.text);
        // The answer object was reported through onMessageUpdated holding its full text, not only
        // added to the list.
        assertTrue(updated.stream().anyMatch(m -> m == answer && m.text.equals("You said: hello")));
        // One answer moves the agent from Thinking to Replaying and back to Listening.
        assertEquals(Arrays.asList(AgentState.Thinking, AgentState.Replaying, AgentState.Listening), agentStates);
    }

    @Test
    public void sendsAMessageOnceWhenTheLastStreamEndsLate() {
        connect("agent-1");
        manager.sendMessage(new SendRequest(MessageType.Text, "first"), null);
        // Runs one looper task at a time until the first message's stream sender exists. This
        // leaves the first stream open, with its end still queued, when the second message is
        // sent.
        while (manager.streamSession.getSender() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The first stream's end is still queued when the second message starts its own stream.
        SendRequest second = new SendRequest(MessageType.Text, "second");
        List<ChatMessage> sent = new ArrayList<>();
        manager.sendMessage(second, collectInto(sent));
        await(() -> agentMessage(second.requestId) != null
                && agentMessage(second.requestId).state == MessageState.Finished);
        // Exactly one success for the second message: the late end of the first stream must
        // neither finish it early nor send it twice.
        assertEquals(1, sent.size());
        assertEquals("You said: second", agentMessage(second.requestId).text);
    }

    @Test
    public void refusesVoiceAndSendingBeforeConnected() {
        manager.sendMessage(new SendRequest(MessageType.Text, "early"), null);
        idle(100);
        assertCode(ErrorCode.InvalidEngineState, lastError());

        connect("agent-1");
        // Voice requests are refused by sendMessage with InvalidParam; voice goes through
        // startPushVoice.
        manager.sendMessage(new SendRequest(MessageType.Voice, "hi"), null);
        idle(100);
        assertCode(ErrorCode.InvalidParam, lastError());
    }

    @Test
    public void interruptStopsTheAnswer() {
        connect("agent-1");
        ChatMessage answer = startAnswer("tell me a long story");
        // Read before interrupting, because the interrupt clears currentRound.
        String streamId = manager.currentRound.streamId;
        // The text printed so far, which must not grow after the interrupt.
        String printed = answer.text;

        manager.interruptResponse();
        idle(2000);
        assertEquals(MessageState.Interrupted, answer.state);
        assertEquals(printed, answer.text);
        assertFalse(printed.endsWith("story"));
        // The interrupt rejects the answer's stream with the reason "interruption by user".
        assertEquals("interruption by user", AgentService.rejects.get(streamId));
        assertNull(manager.currentRound);
        assertEquals(AgentState.Listening, manager.getAgentState());
    }

    @Test
    public void listsHistoryInTheOrderAsked() {
        connect("agent-1");
        chat("one");
        chat("two");
        QueryParams params = new QueryParams();
        params.descending = true;
        // Descending with a page size of 3 over four messages: answer two, message two, answer
        // one. The user's and the agent's messages alternate.
        params.pageSize = 3;
        List<ChatMessage> page = query(params);
        assertEquals(Arrays.asList("You said: two", "two", "You said: one"), texts(page));
        assertEquals("agent-1", page.get(0).ownerId);
        assertEquals("user-1", page.get(1).ownerId);
        ChatMessage sentTwo = manager.dialogueList.stream()
                .filter(m -> m.text.equals("two")).findFirst().get();
        // The history item for the sent message carries the same timestamp and dialogueId as the
        // local copy.
        assertEquals(sentTwo.timestamp, page.get(1).timestamp);
        assertEquals(sentTwo.dialogueId, page.get(1).dialogueId);

        params.descending = false;
        // Ascending order is one, answer one, two, answer two. Page 2 of size 3 holds only the
        // fourth item, "You said: two".
        params.pageNumber = 2;
        assertEquals(List.of("You said: two"), texts(query(params)));

        // Times are given in seconds: a window that starts after the chat finds nothing.
        params.pageNumber = 1;
        params.startTime = System.currentTimeMillis() / 1000 + 60;
        assertEquals(List.of(), query(params));
    }

    @Test
    public void deletesLocallyAndOnTheAgent() {
        connect("agent-1");
        chat("forget me");
        ChatMessage sent = manager.dialogueList.get(0);
        List<String> results = new ArrayList<>();
        MessageListener listener = new MessageListener() {
            public void onSuccess(ChatMessage message) {
                results.add("deleted " + message.text);
            }

            public void onError(ChatMessage message, ChatError error) {
                results.add("error " + error.code);
            }
        };

        ChatMessage local = new ChatMessage("local", "draft");
        manager.dialogueList.add(local);
        // A message that was never sent is removed locally, and the listener is called before
        // deleteMessage returns.
        manager.deleteMessage(local, listener);
        assertEquals(List.of("deleted draft"), results);

        manager.deleteMessage(sent, listener);
        // A sent message stays in the list until the agent confirms the deletion, then is removed.
        assertTrue(manager.dialogueList.contains(sent));
        await(() -> results.size() == 2);
        assertEquals("deleted forget me", results.get(1));
        assertFalse(manager.dialogueList.contains(sent));
        // Only the agent's answer remains in history once the user's message is deleted.
        assertEquals(List.of("You said: forget me"), texts(query(new QueryParams())));

        // Deleting the same message a second time fails with DeleteMessageFailed, whose ordinal is
        // the reported code.
        manager.deleteMessage(sent, listener);
        await(() -> results.size() == 3);
        assertEquals("error " + ErrorCode.DeleteMessageFailed.ordinal(), results.get(2));
    }

    /**
     * Waits on the looper for the first page delivered; an error callback fails the test through
     * the AssertionError it throws.
     */
    private List<ChatMessage> query(QueryParams params) {
        List<List<ChatMessage>> result = new ArrayList<>();
        manager.queryMessageList(params, new QueryCallback() {
            public void onSuccess(List<ChatMessage> messages) {
                result.add(messages);
            }

            public void onError(ChatError error) {
                throw new AssertionError(error.message);
            }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    private static List<String> texts(List<ChatMessage> messages) {
        List<String> texts = new ArrayList<>();
        messages.forEach(m -> texts.add(m.text));
        return texts;
    }
}
