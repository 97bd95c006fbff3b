// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamDataType;
import com.aliyun.im.interaction.stream.ImStreamReceiverType;
import com.aliyun.im.interaction.stream.ImStreamSender;

public class ImCreateStreamMessageReq {
    public final String receiverId;
    public final ImStreamSender.OnStreamListener listener;

    private ImCreateStreamMessageReq(Builder builder) {
        receiverId = builder.receiverId;
        listener = builder.listener;
    }

    public static class Builder {
        private final String receiverId;
        private ImStreamSender.OnStreamListener listener;

        public Builder(String receiverId) {
            this.receiverId = receiverId;
        }

        public Builder receiverType(ImStreamReceiverType type) {
            return this;
        }

        public Builder dataType(ImStreamDataType type) {
            return this;
        }

        public Builder listener(ImStreamSender.OnStreamListener listener) {
            this.listener = listener;
            return this;
        }

        public ImCreateStreamMessageReq build() {
            return new ImCreateStreamMessageReq(this);
        }
    }
}
