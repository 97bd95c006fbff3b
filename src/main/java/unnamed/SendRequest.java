/*
 * Describes one message to send; each instance gets its own random UUID request id, and uploader
 * stays null unless it is set.
 */
package unnamed;

import java.util.UUID;

public class SendRequest {
    public String requestId = UUID.randomUUID().toString();
    public AgentChatBase.MessageType messageType;
    public String text;
    public AttachmentUploader uploader;

    public SendRequest(AgentChatBase.MessageType messageType, String text) {
        this.messageType = messageType;
        this.text = text;
    }
}
