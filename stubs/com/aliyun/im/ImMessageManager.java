// Stand-in for the Aliyun IM SDK's message manager (see README): streams and forwarded custom
// messages go to the agent stand-in in standin.AgentService, its answers come back to the listeners.
package com.aliyun.im;

import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImCreateStreamMessageReq;
import com.aliyun.im.interaction.ImForwardMessageReq;
import com.aliyun.im.interaction.ImForwardMessageRsp;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImRejectStreamMessageReq;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImUser;
import com.aliyun.im.interaction.stream.ImStreamData;
import com.aliyun.im.interaction.stream.ImStreamMessage;
import com.aliyun.im.interaction.stream.ImStreamSender;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AgentService;

public class ImMessageManager {
    final List<ImMessageListener> listeners = new CopyOnWriteArrayList<>();

    public void addMessageListener(ImMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(ImMessageListener listener) {
        listeners.remove(listener);
    }

    public void createStreamMessage(ImCreateStreamMessageReq req, ImSdkValueCallback<ImStreamSender> callback) {
        AliVCIMEngine.post(() -> {
            if (!AliVCIMEngine.instance().isLogin()) {
                callback.a(new Error(3, "not logged in"));
            } else {
                callback.c(new ImStreamSender("stream-" + UUID.randomUUID(), req.receiverId, req.listener));
            }
        }, 0);
    }

    public void forwardCustomMessage(ImForwardMessageReq req, ImSdkValueCallback<ImForwardMessageRsp> callback) {
        AliVCIMEngine.post(() -> {
            if (!AliVCIMEngine.instance().isLogin()) {
                callback.a(new Error(3, "not logged in"));
            } else {
                callback.c(new ImForwardMessageRsp(AgentService.onCustomMessage(req.receiverId, req.data)));
            }
        }, 0);
    }

    public void rejectStreamMessage(ImRejectStreamMessageReq req, ImSdkCallback callback) {
        AliVCIMEngine.post(() -> {
            if (AgentService.reject(req.streamId, req.rejectCode, req.rejectMsg)) {
                callback.b();
            } else {
                callback.a(new Error(4, "no stream " + req.streamId));
            }
        }, 0);
    }

    /** A frame of a stream from the agent reaches the listeners. */
    public void deliverStreamFrame(String senderId, String streamId, byte[] frame) {
        for (ImMessageListener listener : listeners) {
            listener.m0(new ImStreamMessage(new ImUser(senderId), new ImStreamData(frame), streamId));
        }
    }

    public void deliverStreamEnd(String streamId, int endCode, String message) {
        for (ImMessageListener listener : listeners) {
            listener.u0(streamId, endCode, 0, message);
        }
    }

    public void deliverC2cMessage(String data) {
        for (ImMessageListener listener : listeners) {
            listener.q0(new ImMessage(data));
        }
    }
}
