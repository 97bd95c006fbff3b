// Stand-in for the Aliyun IM SDK class of this name (see README): an in-process replacement with only the members the engine uses.
package com.aliyun.im.interaction.stream;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.interaction.ImAttachment;

import java.util.ArrayList;
import java.util.List;

import standin.AgentService;

/**
 * An outgoing stream to the agent. Each frame is handed to the agent on the main looper; the
 * last one ends the stream, whose listener hears the end before the agent answers.
 */
public class ImStreamSender {
    public interface OnStreamListener {
        void a(String streamId, int endCode, int subCode, String subMsg);
    }

    private final String streamId;
    private final String receiverId;
    private final OnStreamListener listener;
    private boolean ended;

    public ImStreamSender(String streamId, String receiverId, OnStreamListener listener) {
        this.streamId = streamId;
        this.receiverId = receiverId;
        this.listener = listener;
    }

    public String getStreamId() {
        return streamId;
    }

    public void sendByteData(byte[] data, int length, boolean isEnd) {
        sendByteDataWithAttachments(data, length, new ArrayList<>(), isEnd);
    }

    // Frames come from the main thread and from the recorder's, so ending is guarded here.
    public synchronized void sendByteDataWithAttachments(
            byte[] data, int length, ArrayList<ImAttachment> attachments, boolean isEnd) {
        if (ended) {
            return;
        }
        ended = isEnd;
        byte[] frame = java.util.Arrays.copyOf(data, length);
        List<ImAttachment> sent = new ArrayList<>(attachments);
        if (isEnd && listener != null) {
            AliVCIMEngine.post(() -> listener.a(streamId, 0, 0, ""), 0);
        }
        AliVCIMEngine.post(() -> AgentService.onStreamFrame(receiverId, streamId, frame, sent, isEnd), 0);
    }

    /** Ends the stream quietly; the agent drops what it got. Does nothing on an ended stream. */
    public synchronized void cancel() {
        if (!ended) {
            ended = true;
            AliVCIMEngine.post(() -> AgentService.onStreamCancelled(streamId), 0);
        }
    }

    public void cancel(byte code, String message) {
        cancel();
    }
}
