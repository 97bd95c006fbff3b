// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction;

import com.aliyun.im.interaction.stream.ImStreamReceiverType;

public class ImRejectStreamMessageReq {
    public final String streamId;
    public final byte rejectCode;
    public final String rejectMsg;

    private ImRejectStreamMessageReq(Builder builder) {
        streamId = builder.streamId;
        rejectCode = builder.rejectCode;
        rejectMsg = builder.rejectMsg;
    }

    public static class Builder {
        private final String streamId;
        private byte rejectCode;
        private String rejectMsg = "";

        public Builder(String streamId, ImStreamReceiverType type) {
            this.streamId = streamId;
        }

        public Builder rejectCode(byte code) {
            rejectCode = code;
            return this;
        }

        public Builder rejectMsg(String msg) {
            rejectMsg = msg;
            return this;
        }

        public ImRejectStreamMessageReq build() {
            return new ImRejectStreamMessageReq(this);
        }
    }
}
