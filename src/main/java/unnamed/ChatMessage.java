/*
 * Holds one message as mutable public fields that the engine updates in place while an answer
 * streams, moving from Init through Printing to Finished or Failed. A message starts from an id
 * and text, optionally with an owner and a state, or is rebuilt, already finished, from a stored
 * dialogue JSON object.
 */
package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/// One message of the chat, the user's or the agent's; an agent message shares its request id
public class ChatMessage {
    public String messageId;
    public String ownerId;
    public String text;
    public AgentChatBase.MessageState state = AgentChatBase.MessageState.Init;
    public AgentChatBase.MessageType type = AgentChatBase.MessageType.Text;
    public String dialogueId;
    public String nodeId;
    public String extend;
    /** Seconds since the epoch. */
    public long timestamp = System.currentTimeMillis() / 1000;
    public boolean finished;
    public boolean ended;
    public String thinkingText = "";
    public boolean thinkingEnded;
    public List<AttachmentUploader.Attachment> attachments = new ArrayList<>();

    public ChatMessage(String messageId, String text) {
        this.messageId = messageId;
        this.text = text;
    }

    public ChatMessage(String messageId, String ownerId, AgentChatBase.MessageState state, String text) {
        this(messageId, text);
        this.ownerId = ownerId;
        this.state = state;
    }

    /**
     * A dialogue as the agent stores it: requestId, dialogueId, nodeId, extend, source ("user" or
     * "agent"), text and time in milliseconds. It is a finished message.
     */
    public ChatMessage(JSONObject dialogue, String userId, String agentId) {
        this(dialogue.optString("requestId"), dialogue.optString("text"));
        // Any source other than "user", a missing one included, makes the agent the owner.
        ownerId = "user".equals(dialogue.optString("source")) ? userId : agentId;
        state = AgentChatBase.MessageState.Finished;
        dialogueId = dialogue.optString("dialogueId");
        // With a null default, a missing nodeId or extend stays null, while a missing requestId,
        // text or dialogueId becomes an empty string.
        nodeId = dialogue.optString("nodeId", null);
        extend = dialogue.optString("extend", null);
        // Stored times are in milliseconds and are cut to seconds, e.g. 1700000000123 becomes
        // 1700000000.
        timestamp = dialogue.optLong("time") / 1000;
        finished = true;
        ended = true;
    }
}
