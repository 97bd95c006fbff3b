// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction.stream;

import com.aliyun.im.interaction.ImUser;

/** One frame of an incoming stream; the message id is the stream's id. */
public class ImStreamMessage {
    private final ImUser sender;
    private final ImStreamData data;
    private final String messageId;

    public ImStreamMessage(ImUser sender, ImStreamData data, String messageId) {
        this.sender = sender;
        this.data = data;
        this.messageId = messageId;
    }

    public ImUser getSender() {
        return sender;
    }

    public ImStreamData getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }
}
