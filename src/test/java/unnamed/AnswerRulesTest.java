/*
 * Exercises the manager's text-answer handling directly, without a connection. Each test starts a
 * round for a finished question, req-1, then feeds it TextResponse or error frames and checks the
 * message texts, their states and the end of the round. Every frame is built by chunk with the
 * same request id and dialogue ids, so only text, isEnd, stage and metadata vary from step to
 * step.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import unnamed.AgentChatBase.ErrorCode;
import unnamed.AgentChatBase.MessageState;

/** The rules the text answer rests on: frames, answer nodes, the thinking stage and error frames. */
public class AnswerRulesTest extends ChatTestCase {
    private ChatMessage question;

    @Before
    public void startRound() {
        manager.userInfo = new UserInfo("user-1", "d");
        manager.agentInfo = new AgentInfo("agent-1");
        // The question's id, req-1, matches the requestId that chunk puts in every frame.
        question = new ChatMessage("req-1", "user-1", MessageState.Finished, "question");
        manager.startTextRound(question);
    }

    @Test
    public void framesRoundTrip() throws Exception {
        JSONObject json = new JSONObject("{\"msgType\":\"TextQuery\",\"text\":\"héllo\"}");
        // Encoding and then decoding must give back the JSON and the binary payload byte for byte,
        // a non-ASCII character included.
        AgentChatManager.MessageFrame decoded = manager.new MessageFrame(
                manager.new MessageFrame(json, new byte[] {1, 2, 3}).encode());
        assertEquals("héllo", decoded.json.getString("text"));
        assertArrayEquals(new byte[] {1, 2, 3}, decoded.binaryPayload);

        decoded = manager.new MessageFrame(manager.new MessageFrame(json, null).encode());
        assertEquals("TextQuery", decoded.json.getString("msgType"));
        assertNull(decoded.binaryPayload);

        // Bytes that do not form a valid frame leave json null rather than throwing.
        assertNull(manager.new MessageFrame("ABCD{}..".getBytes(StandardCharsets.US_ASCII)).json);
    }

    @Test
    public void nodesFinishTogetherAtTheEnd() throws Exception {
        // A new nodeId opens a new message: n1's text goes to textMessage and n2's to dialogues,
        // and the two n2 chunks append to each other, giving "second more".
        manager.handleTextResponse(chunk("first ", false, "{\"nodeId\":\"n1\"}"), "s-1");
        manager.handleTextResponse(chunk("second ", false, "{\"nodeId\":\"n2\",\"extend\":\"card\"}"), "s-1");
        manager.handleTextResponse(chunk("more", false, "{\"nodeId\":\"n2\",\"isEnd\":true,\"extend\":\"card\"}"), "s-1");
        ChatMessage first = manager.currentRound.textMessage;
        ChatMessage second = manager.currentRound.dialogues.get(0);
        assertEquals("first ", first.text);
        assertEquals("second more", second.text);
        assertEquals("card", second.extend);
        // isEnd inside the metadata finishes only node n2 and carries its extend, while n1 stays
        // Printing.
        assertEquals(MessageState.Finished, second.state);
        assertEquals(MessageState.Printing, first.state);

        manager.handleTextResponse(chunk("!", true, "{\"nodeId\":\"n3\"}"), "s-1");
        assertEquals(MessageState.Finished, first.state);
        // The frame-level isEnd, arriving with a third node n3, finishes the remaining messages
        // and ends the round; the question then holds dlg-u and userTime 1700000000123 ms cut to
        // 1700000000 s.
        assertEquals(4, manager.dialogueList.size());
        assertNull(manager.currentRound);
        assertEquals("dlg-u", question.dialogueId);
        assertEquals(1700000000L, question.timestamp);
    }

    @Test
    public void thinkingComesBeforeTheAnswer() throws Exception {
        // With stage set to thinking, the text goes to thinkingText and the visible text stays
        // empty; the next chunk, which has no stage, ends thinking and fills text.
        JSONObject thinking = chunk("let me see", false, null).put("stage", "thinking");
        manager.handleTextResponse(thinking, "s-1");
        ChatMessage answer = manager.currentRound.textMessage;
        assertEquals("let me see", answer.thinkingText);
        assertEquals("", answer.text);
        assertEquals(false, answer.thinkingEnded);

        manager.handleTextResponse(chunk("answer", true, null), "s-1");
        assertEquals(true, answer.thinkingEnded);
        assertEquals("answer", answer.text);
        assertEquals(MessageState.Finished, answer.state);
    }

    @Test
    public void anErrorFrameFailsOnlyItsOwnRound() throws Exception {
        manager.handleTextResponse(chunk("a", false, "{\"nodeId\":\"n1\"}"), "s-1");
        manager.handleTextResponse(chunk("b", false, "{\"nodeId\":\"n2\"}"), "s-1");
        ChatMessage first = manager.currentRound.textMessage;
        ChatMessage second = manager.currentRound.dialogues.get(0);

        // An error for another request id is reported as AgentError, with the frame's code as its
        // message, and leaves this round's messages Printing.
        manager.handleErrorMessage(new JSONObject("{\"requestId\":\"other\",\"code\":\"AgentNotFound\"}"));
        idle(10);
        assertCode(ErrorCode.AgentError, lastError());
        assertEquals("AgentNotFound", lastError().message);
        assertEquals(MessageState.Printing, first.state);

        // An error naming req-1 and node n2 fails that node and the rest of the round, then ends
        // the round.
        manager.handleErrorMessage(new JSONObject(
                "{\"requestId\":\"req-1\",\"code\":\"Throttled\",\"message\":\"slow down\",\"aliImsMetadata\":{\"nodeId\":\"n2\"}}"));
        assertEquals(MessageState.Failed, second.state);
        assertEquals(MessageState.Failed, first.state);
        assertNull(manager.currentRound);

        idle(10);
        int reported = errors.size();
        // A code of Success reports nothing, so the error count stays the same.
        manager.handleErrorMessage(new JSONObject("{\"requestId\":\"req-1\",\"code\":\"Success\"}"));
        idle(10);
        assertEquals(reported, errors.size());
        // parseError on its own maps a known code name to the matching ErrorCode.
        assertCode(ErrorCode.AgentNotFound, manager.parseError(new JSONObject("{\"code\":\"AgentNotFound\"}")));
    }

    /**
     * Builds a TextResponse frame for req-1 with fixed dialogue ids and userTime in milliseconds;
     * metadata, when given, is parsed and set as aliImsMetadata.
     */
    private static JSONObject chunk(String text, boolean isEnd, String metadata) throws Exception {
        JSONObject json = new JSONObject()
                .put("msgType", "TextResponse").put("requestId", "req-1").put("text", text)
                .put("userDialogueId", "dlg-u").put("agentDialogueId", "dlg-a")
                .put("userTime", 1700000000123L).put("isEnd", isEnd);
        return metadata == null ? json : json.put("aliImsMetadata", new JSONObject(metadata));
    }
}
