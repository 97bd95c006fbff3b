/*
 * Runs a text and voice chat with an AI agent over an IM connection: it logs in, sends each
 * request as a framed stream message, and turns the agent's streamed text, transcription, TTS
 * audio and error frames back into ChatMessage updates. Outgoing requests go through the single
 * shared StreamSession, whose requestId, create callback and send callback are replaced by each
 * sendMessage, startPushVoice or startPlayMessage call. Incoming frames arrive at m0 and are
 * routed by msgType to the handle methods, which apply a response only when its requestId and
 * round type match the one current ChatRound. releaseRound ends that round and also releases the
 * shared stream sender. Listener notifications are posted to the main thread, and sending,
 * querying, deleting, playing and attachment operations first require engineState Connected and
 * report InvalidEngineState otherwise.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.interaction.ImAreaCode;
import com.aliyun.im.interaction.ImAttachment;
import com.aliyun.im.interaction.ImAttachmentProgress;
import com.aliyun.im.interaction.ImAttachmentProgressCallback;
import com.aliyun.im.interaction.ImAttachmentReq;
import com.aliyun.im.interaction.ImAuth;
import com.aliyun.im.interaction.ImCreateStreamMessageReq;
import com.aliyun.im.interaction.ImForwardMessageReq;
import com.aliyun.im.interaction.ImForwardMessageRsp;
import com.aliyun.im.interaction.ImGroupInfo;
import com.aliyun.im.interaction.ImLinkStateEvent;
import com.aliyun.im.interaction.ImLoginReq;
import com.aliyun.im.interaction.ImMessage;
import com.aliyun.im.interaction.ImMessageListener;
import com.aliyun.im.interaction.ImRejectStreamMessageReq;
import com.aliyun.im.interaction.ImRequestId;
import com.aliyun.im.interaction.ImSdkCallback;
import com.aliyun.im.interaction.ImSdkConfig;
import com.aliyun.im.interaction.ImSdkListener;
import com.aliyun.im.interaction.ImSdkValueCallback;
import com.aliyun.im.interaction.ImTokenCallback;
import com.aliyun.im.interaction.stream.ImStreamDataType;
import com.aliyun.im.interaction.stream.ImStreamMessage;
import com.aliyun.im.interaction.stream.ImStreamReceiverType;
import com.aliyun.im.interaction.stream.ImStreamSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Agent chat engine: sends messages to the agent over IM and parses its responses
public class AgentChatManager extends AgentChatBase implements ImSdkListener, ImMessageListener {
    /**
     * No-op base for replies to sendImCustomMessage. Callers override onResponse, which receives
     * the whole parsed reply once its code was Success or ChatLogNotFound, and onFailure, which
     * gets either the IM error code and message or ChatInternalError's ordinal with the reply's
     * message field.
     */
    public static class MessageCallback {
        public MessageCallback() {
        }

        public void onFailure(String requestId, int error, String message) {
        }

        public void onResponse(String requestId, JSONObject response) {
        }
    }

    /**
     * No-op base used both for stream creation and for stream end. The requestId it receives is
     * whatever the caller passes: the session's current requestId from StreamSession.start, the
     * message's requestId from sendAsStream, and an empty string from rejectStream.
     */
    public static class StreamCallback {
        public StreamCallback() {
        }

        public void onFailure(String requestId, int error, String message) {
        }

        public void onSuccess(String requestId, String streamId) {
        }
    }

    /**
     * Reads the optional aliImsMetadata block of a response: nodeId tells which dialogue node a
     * chunk belongs to, isEnd marks that node finished, and extend is copied onto the agent
     * message. Absent keys keep the defaults; a value of the wrong type throws, is printed, and
     * leaves the remaining fields at their defaults because parsing stops at the first failure.
     */
    public static class ImsMetadata {

        public ImsMetadata(JSONObject json) {
            try {
                if (json.has("nodeId")) {
                    this.nodeId = json.getString("nodeId");
                }
                if (json.has("isEnd")) {
                    this.isEnd = json.getBoolean("isEnd");
                }
                if (json.has("extend")) {
                    this.extend = json.getString("extend");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Null when absent, which makes handleTextResponse and handleErrorMessage fall back to one
         * agent message per request instead of one per node.
         */
        public String nodeId;
        public boolean isEnd = false;
        public String extend = "";
    }

    // Frame layout: "AIAB", 2-byte big-endian JSON length, JSON, 2-byte big-endian payload length, payload
    public class MessageFrame {
        /**
         * Null after decoding when the AIAB prefix is missing, the JSON cannot be parsed, or the
         * data ends before the JSON does; m0 drops frames whose json is null.
         */
        public JSONObject json;
        /**
         * Audio bytes following the JSON. When encoding, null appends a zero length field while an
         * empty array appends nothing; when decoding it stays null if the length field reads 0.
         */
        public byte[] binaryPayload;

        public static final String MAGIC_PREFIX = "AIAB";

        public MessageFrame(JSONObject json, byte[] binaryPayload) {
            this.json = json;
            this.binaryPayload = binaryPayload;
        }

        /**
         * Builds prefix, JSON length, JSON, payload length and payload in that order. Example: a
         * 10-byte JSON and a 320-byte payload give the 4 prefix bytes, 0x00 0x0A, the JSON, 0x01
         * 0x40 and the payload, 338 bytes in all; with a null payload the result is 18 bytes
         * ending in 0x00 0x00.
         */
        public byte[] encode() throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(MAGIC_PREFIX.getBytes(StandardCharsets.US_ASCII));

            String jsonString = json.toString();
            byte[] jsonBytes = jsonString.getBytes(StandardCharsets.UTF_8);
            int jsonLength = jsonBytes.length;

            ByteBuffer jsonLengthBuffer = ByteBuffer.allocate(2);
            jsonLengthBuffer.order(java.nio.ByteOrder.BIG_ENDIAN);
            // Only the low 16 bits are written, so the JSON must stay under 65536 bytes for the
            // length to match; a 70000-byte JSON would be announced as 4464.
            jsonLengthBuffer.putShort((short) (jsonLength & 0xFFFF));
            jsonLengthBuffer.flip();
            baos.write(jsonLengthBuffer.array());

            baos.write(jsonBytes);

            if (binaryPayload != null) {
                int binaryLength = binaryPayload.length;
                // A non-null but empty payload writes neither length nor data here, so that frame
                // ends right after the JSON, unlike the null case below.
                if (binaryLength > 0 ) {
                    ByteBuffer binaryLengthBuffer = ByteBuffer.allocate(2);
                    binaryLengthBuffer.order(java.nio.ByteOrder.BIG_ENDIAN);
                    // The same 16-bit limit applies to the payload, so an audio chunk must stay
                    // under 65536 bytes for its announced length to match.
                    binaryLengthBuffer.putShort((short) (binaryLength & 0xFFFF));
                    binaryLengthBuffer.flip();
                    baos.write(binaryLengthBuffer.array());
                    baos.write(binaryPayload);
                }
            } else {
                // Reuses the two-byte buffer to write a zero payload length, so frames without
                // audio still end with a length field the decoder reads as 0.
                jsonLengthBuffer.clear();
                jsonLengthBuffer.order(java.nio.ByteOrder.BIG_ENDIAN);
                jsonLengthBuffer.putShort((short) 0);
                jsonLengthBuffer.flip();
                baos.write(jsonLengthBuffer.array());
            }

            return baos.toByteArray();
        }

        /**
         * Decodes the layout written by encode. Example: the 338-byte frame above passes the
         * prefix check, reads JSON length 10 from bytes 4 and 5, parses bytes 6 to 15, then reads
         * 0x0140 = 320 from bytes 16 and 17 and copies bytes 18 to 337 as the payload.
         */
        public MessageFrame(byte[] data) {
            // Width of the payload length field, normally two bytes; it is changed only on the
            // path where the data ends before the JSON does.
            int lengthFieldSize = 2;
            boolean parsed = false;
            // location is the read cursor; jsonLen first holds the width of the JSON length field
            // and is later replaced by the JSON length itself.
            int location = 4;
            int jsonLen;
            boolean haveJson;

            // Data of four bytes or fewer, or without the AIAB prefix, leaves haveJson and parsed
            // false, so neither json nor binaryPayload is set.
            if (data.length > 4 && MAGIC_PREFIX.equals(new String(data, 0, 4))) {
                jsonLen = 2;
                haveJson = true;
            } else {
                haveJson = false;
                jsonLen = 4;
                location = 0;
            }

            // read the JSON length that follows the prefix
            if (haveJson) {
                int headerEnd = location + jsonLen;
                // The JSON length is two unsigned big-endian bytes right after the prefix; for
                // example 0x01 0x2C gives 300.
                if (data.length > headerEnd) {
                    int length = ((data[location] & 0xFF) << 8) | (data[location + 1] & 0xFF);
                    if (length >= 0) {
                        jsonLen = length;
                        location = headerEnd;
                    } else {
                        haveJson = false;
                    }
                }
            }

            if (haveJson) {
                int jsonEnd = location + jsonLen;
                // Requires at least one byte after the JSON, which the trailing length field
                // written by encode provides; when parsing fails, parsed stays false and no
                // payload is read.
                if (data.length > jsonEnd) {
                    try {
                        json = new JSONObject(new String(data, location, jsonLen, "UTF-8"));
                        parsed = true;
                        location = jsonEnd;
                    } catch (JSONException | UnsupportedEncodingException e) {
                        // invalid JSON: the frame is not parsed further
                    }
                } else {
                    // Reached when the data stops at or before the JSON end; json stays null on
                    // this path, so m0 ignores the frame whatever payload is read below.
                    lengthFieldSize = jsonLen;
                    parsed = true;
                }
            }

            if (parsed) {
                int payloadStart = location + lengthFieldSize;
                // The payload length sits at location, right after the JSON; a value of 0, as
                // encode writes for frames without audio, leaves binaryPayload null.
                if (data.length >= payloadStart && data.length >= location + 2) {
                    int payloadLen = ((data[location] & 0xFF) << 8) | (data[location + 1] & 0xFF);
                    if (payloadLen > 0) {
                        binaryPayload = Arrays.copyOfRange(data, payloadStart, payloadLen + payloadStart);
                    }
                }
            }
        }
    }

    /**
     * Pairs the caller's attachment id with the ImAttachment returned by the upload, which is what
     * remote deletion and sendByteDataWithAttachments need.
     */
    public class UploadedAttachment {
        public ImAttachment attachment;
        public String id;

        public UploadedAttachment(String id, ImAttachment attachment) {
            this.attachment = attachment;
            this.id = id;
        }
    }

    /**
     * Uploads attachments through the IM attachment manager and tracks them in two lists:
     * attachments holds every attachment added, whatever its upload state, and uploaded holds only
     * those whose upload returned an ImAttachment. buildInputModalities and
     * getUploadedImAttachments turn these lists into the request fields that sendMessage and
     * finishPushVoice send.
     */
    public class ImAttachmentUploader extends AttachmentUploader {
        /**
         * Optional, but upload progress, failure and success states are written onto the
         * attachments only when it is set; without it states never reach Success and allUploaded
         * stays false for any non-empty list.
         */
        public AttachmentUploader.UploadListener uploadListener;
        public List<AttachmentUploader.Attachment> attachments = new ArrayList<>();
        public List<UploadedAttachment> uploaded = new ArrayList<>();

        public ImAttachmentUploader() {}

        @Override
        public void addAttachment(AttachmentUploader.Attachment attachment) {
            // When not Connected the upload is not started and the attachment is not added to
            // attachments.
            if (engineState != EngineState.Connected) {
                Logger.e("addAttachment failed, current engineState: " + engineState);
                AgentChatManager.this.notifyError(
                        ErrorCode.InvalidEngineState.ordinal(),
                        "addAttachment failed, current engineState: " + engineState,
                        "");
                return;
            }
            AttachmentUploader.AttachmentType type = attachment.type;
            ImAttachmentReq req;
            if (type == AttachmentUploader.AttachmentType.Image) {
                req = ImAttachmentReq.CreateImageAttachment(attachment.id, attachment.filePath, attachment.fileName);
            } else if (type == AttachmentUploader.AttachmentType.Audio) {
                req = ImAttachmentReq.CreateAudioAttachment(attachment.id, attachment.filePath, attachment.fileName);
            } else if (type == AttachmentUploader.AttachmentType.Video) {
                req = ImAttachmentReq.CreateVideoAttachment(attachment.id, attachment.filePath, attachment.fileName);
            } else if (type == AttachmentUploader.AttachmentType.Other) {
                req = ImAttachmentReq.CreateFileAttachment(attachment.id, attachment.filePath, attachment.fileName);
            } else {
                req = null;
            }
            if (!TextUtils.isEmpty(attachment.extra)) {
                req.setExtra(attachment.extra);
            }
            // The attachment id doubles as the IM request id, which releaseAttachment later uses
            // to cancel an upload that has not finished.
            AliVCIMEngine.instance()
                    .GetAttachmentManager()
                    .uploadAttachment(
                            new ImRequestId(attachment.id),
                            req,
                            new ImSdkValueCallback<ImAttachment>() {
                                // Failure path: marks the attachment Failed and reports a
                                // ChatError built from the IM error; the attachment stays in
                                // attachments, so allUploaded keeps returning false until it is
                                // removed.
                                public void a(com.aliyun.im.common.Error error) {
                                    if (uploadListener != null) {
                                        attachment.state = AttachmentUploader.UploadState.Failed;
                                        uploadListener.onFailure(
                                                attachment, new ChatError(error.getCode(), error.getMsg()));
                                    }
                                }

                                @Override
                                public void c(ImAttachment result) {
                                    // Success is recorded on the attachment only when the returned
                                    // id matches this attachment's id, but the result is added to
                                    // uploaded in every case so it can be sent and later deleted.
                                    if (uploadListener != null && result.getId().equals(attachment.id)) {
                                        attachment.state = AttachmentUploader.UploadState.Success;
                                        uploadListener.onSuccess(attachment);
                                    }
                                    uploaded.add(new UploadedAttachment(attachment.id, result));
                                }
                            },
                            new ImAttachmentProgressCallback() {
                                // Each progress update also moves the state to Uploading and
                                // passes the progress value on to the listener.
                                public void a(ImAttachmentProgress progress) {
                                    if (uploadListener != null) {
                                        attachment.progress = progress.progress;
                                        attachment.state = AttachmentUploader.UploadState.Uploading;
                                        uploadListener.onProgress(attachment, progress.progress);
                                    }
                                }
                            });
            // Added right after the upload is started, not when it completes, so getAttachments
            // and buildInputModalities include attachments still uploading.
            this.attachments.add(attachment);
        }

        /**
         * True for an empty list, so an uploader with no attachments never blocks sendMessage.
         */
        @Override
        public boolean allUploaded() {
            for (AttachmentUploader.Attachment attachment : attachments) {
                if (attachment.state != AttachmentUploader.UploadState.Success) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public List<AttachmentUploader.Attachment> getAttachments() {
            return attachments;
        }

        @Override
        public void setListener(AttachmentUploader.UploadListener listener) {
            this.uploadListener = listener;
        }

        @Override
        public void removeAttachment(String attachmentId) {
            if (engineState != EngineState.Connected) {
                Logger.e("deleteAttachment failed, current engineState: " + engineState);
                AgentChatManager.this.notifyError(
                        ErrorCode.InvalidEngineState.ordinal(),
                        "deleteAttachment failed, current engineState: " + engineState,
                        "");
                return;
            }
            // Removes only the first entry with this id, then either deletes its uploaded copy
            // remotely or cancels its upload; an unknown id changes nothing.
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i).id.equals(attachmentId)) {
                    attachments.remove(i);
                    releaseAttachment(attachmentId, true);
                    break;
                }
            }
        }

        /**
         * Each present type is listed once in the fixed order images, audios, videos, docs; for
         * example attachments Image, Other, Image yield ["images","docs"], and an empty list
         * yields an empty array.
         */
        public JSONArray buildInputModalities() {
            JSONArray modalities = new JSONArray();
            boolean hasImage = false;
            boolean hasAudio = false;
            boolean hasVideo = false;
            boolean hasDoc = false;
            for (AttachmentUploader.Attachment attachment : attachments) {
                switch (attachment.type) {
                    case Image:
                        hasImage = true;
                        break;
                    case Audio:
                        hasAudio = true;
                        break;
                    case Video:
                        hasVideo = true;
                        break;
                    case Other:
                        hasDoc = true;
                        break;
                    default:
                        break;
                }
            }
            if (hasImage) {
                modalities.put("images");
            }
            if (hasAudio) {
                modalities.put("audios");
            }
            if (hasVideo) {
                modalities.put("videos");
            }
            if (hasDoc) {
                modalities.put("docs");
            }
            return modalities;
        }

        /**
         * Collects the ImAttachment results in upload-completion order, which can differ from the
         * order in which attachments were added.
         */
        public ArrayList<ImAttachment> getUploadedImAttachments() {
            ArrayList<ImAttachment> list = new ArrayList<>();
            for (int i = 0; i < uploaded.size(); i++) {
                list.add(uploaded.get(i).attachment);
            }
            return list;
        }

        // Deletes an uploaded attachment (remotely if asked) or cancels an upload still in progress
        public void releaseAttachment(String attachmentId, boolean deleteRemote) {
            // The loop does not stop at a match, so if an id was recorded more than once the last
            // entry is taken.
            int index = -1;
            for (int i = 0; i < uploaded.size(); i++) {
                if (attachmentId.equals(uploaded.get(i).id)) {
                    index = i;
                }
            }
            if (index != -1) {
                ImAttachment attachment = uploaded.get(index).attachment;
                // With deleteRemote false only the local entry is dropped; the remote delete
                // result is only logged and does not affect the local removal.
                if (deleteRemote) {
                    AliVCIMEngine.instance()
                            .GetAttachmentManager()
                            .deleteAttachment(
                                    attachment,
                                    new ImSdkCallback() {
                                        public void a(com.aliyun.im.common.Error error) {
                                            Logger.e("deleteAttachment onFailure " + error.toString());
                                        }

                                        public void b() {
                                            Logger.d("deleteAttachment onSuccess");
                                        }
                                    });
                }
                uploaded.remove(index);
            } else {
                // An id not found in uploaded is treated as still uploading and cancelled under
                // the same request id that addAttachment used; the outcome is only logged.
                AliVCIMEngine.instance()
                        .GetAttachmentManager()
                        .cancelAttachmentUpload(
                                new ImRequestId(attachmentId),
                                new ImSdkCallback() {
                                    public void a(com.aliyun.im.common.Error error) {
                                        Logger.e("cancelAttachmentUpload onFailure " + error.toString());
                                    }

                                    public void b() {
                                        Logger.d("cancelAttachmentUpload onSuccess");
                                    }
                                });
            }
        }
    }

    /**
     * Holds the one outgoing stream shared by text, voice and TTS requests. Callers set requestId
     * and both callbacks, then call start; the create callback fires once the stream exists and
     * usually sends the first frame, and the send callback fires when that stream ends. A newer
     * requestId makes the results of an older start be dropped or cancelled, so only the latest
     * request drives the callbacks.
     */
    public class StreamSession {
        public ImStreamSender sender;
        public StreamCallback sendCallback;
        /**
         * Called when stream creation succeeds or fails for the current requestId; each caller
         * replaces it before start.
         */
        public StreamCallback createCallback;
        /**
         * Id of the request the stream is being created for; each new request overwrites it, which
         * is how start detects callbacks of replaced requests.
         */
        public String requestId;

        public StreamSession() {}

        public ImStreamSender getSender() {
            return sender;
        }

        public void setSender(ImStreamSender sender) {
            this.sender = sender;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public void setSendCallback(StreamCallback callback) {
            this.sendCallback = callback;
        }

        public void setCreateCallback(StreamCallback callback) {
            this.createCallback = callback;
        }

        // createCallback fires once the stream exists, sendCallback when the stream ends
        public final void start() {
            // Does nothing while a sender is held, which is why sendMessage and startPushVoice
            // release the sender before calling start.
            if (sender == null) {
                // The request this stream is created for; a newer request replaces requestId.
                final String streamRequestId = requestId;
                ImCreateStreamMessageReq req =
                        new ImCreateStreamMessageReq.Builder(agentInfo.agentId)
                                .receiverType(ImStreamReceiverType.REGISTER_URL)
                                .dataType(ImStreamDataType.FILE)
                                .listener(
                                        new ImStreamSender.OnStreamListener() {
                                            public void a(
                                                    String streamId,
                                                    int endCode,
                                                    int subCode,
                                                    String subMsg) {
                                                // Only the current stream's end counts; a replaced
                                                // stream's end must not fail or release a newer one.
                                                if (sender == null || !streamId.equals(sender.getStreamId())) {
                                                    return;
                                                }
                                                // A zero endCode with a sendCallback is success; any
                                                // other code, or success without a sendCallback,
                                                // falls to the logging branch, and failure is
                                                // reported only when a sendCallback exists.
                                                if (endCode == 0 && sendCallback != null) {
                                                    // Reports the session's current requestId; the
                                                    // stream id matched, so no newer stream has replaced
                                                    // this one.
                                                    sendCallback.onSuccess(requestId, streamId);
                                                } else {
                                                    Logger.d(
                                                            "onStreamEnd failed, endCode:"
                                                                    + endCode
                                                                    + ", subCode:"
                                                                    + subCode
                                                                    + ", subMsg:"
                                                                    + subMsg
                                                                    + ", streamId:"
                                                                    + streamId);
                                                    if (sendCallback != null) {
                                                        sendCallback.onFailure(
                                                                requestId,
                                                                endCode,
                                                                "subCode:" + subCode + ", subMsg:" + subMsg);
                                                    }
                                                }
                                                // The ended stream's sender is cancelled and cleared
                                                // on success and failure alike, so the next start
                                                // creates a fresh stream.
                                                releaseSender();
                                            }
                                        })
                                .build();

                AliVCIMEngine.instance()
                        .getMessageManager()
                        .createStreamMessage(
                                req,
                                new ImSdkValueCallback<ImStreamSender>() {
                                    public void a(com.aliyun.im.common.Error error) {
                                        Logger.e("createStreamMessage failed, error: " + error.toString());
                                        // A creation failure for a request that has since been
                                        // replaced is only logged, leaving the newer request's
                                        // callbacks untouched.
                                        if (!streamRequestId.equals(requestId)) {
                                            return;
                                        }
                                        if (createCallback != null) {
                                            createCallback.onFailure(
                                                    requestId,
                                                    ErrorCode.SendMessageFailed.ordinal(),
                                                    "code:" + error.code + ", msg:" + error.msg);
                                        }
                                        releaseSender();
                                    }

                                    @Override
                                    public void c(ImStreamSender streamSender) {
                                        // A stream created for a replaced request is closed unused.
                                        if (!streamRequestId.equals(requestId)) {
                                            streamSender.cancel();
                                            return;
                                        }
                                        // sender is set before createCallback runs because the
                                        // create callbacks send their first frame through
                                        // getSender().
                                        sender = streamSender;
                                        if (createCallback != null) {
                                            createCallback.onSuccess(requestId, streamSender.getStreamId());
                                        }
                                    }
                                });
            }
        }

        /**
         * Cancels and forgets the current sender; with no sender it does nothing. requestId and
         * both callbacks are kept.
         */
        public final void releaseSender() {
            ImStreamSender current = sender;
            if (current != null) {
                current.cancel();
                sender = null;
            }
        }
    }

    /**
     * State of the single request currently being answered: type decides which handlers accept
     * responses, requestId must match each response, streamId is the incoming stream used when
     * rejecting it, and recorder, player and uploader serve voice and TTS rounds.
     */
    public class ChatRound {
        public String type;
        public ChatMessage textMessage;
        public ChatMessage ttsMessage;
        public ChatMessage userMessage;
        public String requestId;
        public String streamId;
        /**
         * Nodes after the first one for this request; mergeDialogueNode adds each nodeId once, and
         * end, error and interrupt handling update them together with textMessage.
         */
        public List<ChatMessage> dialogues = new ArrayList<>();
        public AudioRecorder recorder;
        public AudioPlayer player;
        /**
         * Latest transcription text; each SpeechTranscription frame replaces it rather than
         * appending to it.
         */
        public String spokenText = "";
        public AttachmentUploader uploader = null;

        /**
         * Only TTSQuery and TextQuery store the agent message; any other type leaves both
         * textMessage and ttsMessage null.
         */
        public ChatRound(String type, ChatMessage userMessage, ChatMessage agentMessage, String requestId) {
            this.type = type;
            this.userMessage = userMessage;

            if (type.equals(TTS_QUERY_TYPE)) {
                ttsMessage = agentMessage;
            } else if (type.equals(TEXT_QUERY_TYPE)) {
                textMessage = agentMessage;
            }
            this.requestId = requestId;
        }

        public ChatRound(String requestId, String type) {
            this.requestId = requestId;
            this.type = type;
        }

        /**
         * Releases the shared StreamSession sender rather than a per-round stream, so ending any
         * round also closes whatever outgoing stream is open.
         */
        public void releaseStream() {
            streamSession.releaseSender();
        }

        /**
         * The error code is narrowed to a byte, so -1 goes out as 0xFF; without a sender nothing
         * is cancelled.
         */
        public void cancelSendStream(int errorCode, String subMsg) {
            if (streamSession.getSender() != null) {
                streamSession.getSender().cancel((byte)errorCode, subMsg);
            }
        }

        /**
         * recorder is cleared after stopping, so repeated calls do nothing.
         */
        public void stopRecorder() {
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }
        }
    }

    public Context context;
    public AuthProvider authProvider = null;
    public UserInfo userInfo = null;
    public AgentInfo agentInfo = null;
    /**
     * Changed only through updateEngineState; startChat needs Init, and sending, querying and
     * playing need Connected.
     */
    public EngineState engineState = EngineState.Init;
    /**
     * Updated synchronously by notifyAgentStateChanged, so refreshAgentState compares against the
     * last reported value.
     */
    public AgentState agentState = AgentState.Listening;
    /**
     * Set by startChat, defaulting to userId_agentId when none is given, and sent with every
     * request and dialogue query.
     */
    public String sessionId = "";
    /**
     * Every listener callback is posted here, so authProvider is called on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null between rounds; within this class releaseRound is the place that sets it back to null.
     */
    public ChatRound currentRound = null;
    /**
     * Messages of the session in arrival order: user messages, agent placeholders and per-node
     * agent messages are appended, and deleteMessage removes from it.
     */
    public List<ChatMessage> dialogueList = new ArrayList<>();
    /**
     * Filled from the DescribeAIAgent reply; getVoiceIds returns this same list object, which is
     * cleared and refilled in place.
     */
    public List<String> voiceIdList = new ArrayList<>();
    public String voiceId = "";
    /**
     * Listener from finishPushVoice, called when the final transcription arrives and the text
     * round has started.
     */
    public MessageListener finishCallback = null;
    public HttpClient.Session httpClient = null;
    /**
     * Set before the DescribeAIAgent request goes out, so even a failed fetch counts as done for
     * the guard.
     */
    public boolean voiceListFetched = false;
    /**
     * Serialized into every TextQuery, SpeechQuery and TTSQuery as a JSON string, or "{}" when
     * null; startPlayMessage creates one if missing and overwrites its voiceId.
     */
    public TemplateConfig templateConfig = null;
    /**
     * Sent as userData in each query, "{}" when null.
     */
    public String userData = null;
    /**
     * One session shared by every outgoing request, so at most one outgoing sender is held at a
     * time.
     */
    public StreamSession streamSession = new StreamSession();

    /**
     * msgType values: queries go out in stream frames; responses, transcriptions and errors come
     * back in stream frames; list, describe and delete go through sendImCustomMessage;
     * CustomMessage and Subtitle arrive as plain IM messages in q0.
     */
    public static final String SPEECH_QUERY_TYPE = "SpeechQuery";
    public static final String SPEECH_TRANSCRIPTION_TYPE = "SpeechTranscription";
    public static final String TEXT_RESPONSE_TYPE = "TextResponse";
    public static final String TTS_RESPONSE_TYPE = "TTSResponse";
    public static final String TEXT_QUERY_TYPE = "TextQuery";
    public static final String TTS_QUERY_TYPE = "TTSQuery";
    public static final String CUSTOM_MESSAGE_TYPE = "CustomMessage";
    public static final String SUBTITLE_TYPE = "Subtitle";
    public static final String LIST_DIALOGUES_TYPE = "ListAIAgentDialogues";
    public static final String DESCRIBE_AGENT_TYPE = "DescribeAIAgent";
    public static final String DELETE_DIALOGUE_TYPE = "DeleteAIAgentDialogue";
    public static final String ERROR_TYPE = "Error";
    public static final String AUI_AI_CHAT_MODULE = "AUIAIChat";

    /**
     * Only stores the context and prepares the HTTP session used by generateShareChat; nothing
     * connects until startChat.
     */
    public AgentChatManager(Context context) {
        this.context = context;
        httpClient = new HttpClient.Session("https://service.example");
    }

    @Override
    public void setAuthProvider(AuthProvider listener) {
        this.authProvider = listener;
    }

    /**
     * Creates a stream and sends message as a single final frame without a payload, reporting the
     * stream end to callback with the requestId read from message. Nothing happens while a sender
     * is already held, and agentInfo must be set.
     */
    public final void sendAsStream(JSONObject message, StreamCallback callback) {
        if (streamSession.getSender() == null) {
            ImCreateStreamMessageReq req =
                    new ImCreateStreamMessageReq.Builder(agentInfo.agentId)
                            .receiverType(ImStreamReceiverType.REGISTER_URL)
                            .dataType(ImStreamDataType.FILE)
                            .listener(
                                    new ImStreamSender.OnStreamListener() {
                                        public void a(
                                                String streamId,
                                                int endCode,
                                                int subCode,
                                                String subMsg) {
                                            if (endCode == 0 && callback != null) {
                                                try {
                                                    // message must carry a requestId; without it the
                                                    // outcome is only logged and callback is not called.
                                                    callback.onSuccess(message.getString("requestId"), streamId);
                                                } catch (JSONException e) {
                                                    Logger.d("onStreamEnd get requestId failed，streamId: " + streamId);
                                                }
                                            } else {
                                                Logger.d(
                                                        "onStreamEnd failed, endCode:"
                                                                + endCode
                                                                + ", subCode:"
                                                                + subCode
                                                                + ", subMsg:"
                                                                + subMsg
                                                                + ", streamId:"
                                                                + streamId);
                                                if (callback != null) {
                                                    try {
                                                        callback.onFailure(
                                                                message.getString("requestId"),
                                                                endCode,
                                                                "subCode:"
                                                                        + subCode
                                                                        + ", subMsg:"
                                                                        + subMsg);
                                                    } catch (JSONException e) {
                                                        Logger.e(
                                                                "onStreamEnd get requestId failed，streamId: " + streamId);
                                                    }
                                                }
                                            }
                                        }
                                    })
                            .build();

            AliVCIMEngine.instance()
                    .getMessageManager()
                    .createStreamMessage(
                            req,
                            new ImSdkValueCallback<ImStreamSender>() {
                                @Override
                                public void c(ImStreamSender streamSender) {
                                    // Stored before sending; the true flag marks this single frame
                                    // as the last one of the stream.
                                    streamSession.setSender(streamSender);
                                    MessageFrame messageFrame = new MessageFrame(message, null);
                                    try {
                                        byte[] messageByte = messageFrame.encode();
                                        streamSession.getSender().sendByteData(messageByte, messageByte.length, true);
                                    } catch (IOException e) {
                                        Logger.e("create stream message failed");
                                    }
                                }

                                public void a(com.aliyun.im.common.Error error) {
                                    Logger.e("createStreamMessage failed, error: " + error.toString());
                                    if (callback != null) {
                                        try {
                                            callback.onFailure(
                                                    message.getString("requestId"),
                                                    ErrorCode.SendMessageFailed.ordinal(),
                                                    "code:" + error.code + ", msg:" + error.msg);
                                        } catch (JSONException e) {
                                            Logger.e("get requestId failed");
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Opens a stream for requestId without sending anything. callback.onSuccess fires when the
     * stream is created, onFailure on creation failure or a non-zero end code; a successful end is
     * not reported. callback must not be null when creation succeeds, since that path calls it
     * without a check.
     */
    public final void sendStreamRequest(String requestId, StreamCallback callback) {
        if (streamSession.getSender() == null) {
            ImCreateStreamMessageReq req =
                    new ImCreateStreamMessageReq.Builder(agentInfo.agentId)
                            .receiverType(ImStreamReceiverType.REGISTER_URL)
                            .dataType(ImStreamDataType.FILE)
                            .listener(
                                    new ImStreamSender.OnStreamListener() {
                                        public void a(
                                                String streamId,
                                                int endCode,
                                                int subCode,
                                                String subMsg) {
                                            if (endCode != 0) {
                                                if (callback != null) {
                                                    callback.onFailure(
                                                            requestId,
                                                            endCode,
                                                            "subCode:"
                                                                    + subCode
                                                                    + ", subMsg:"
                                                                    + subMsg);
                                                }
                                            }
                                        }
                                    })
                            .build();

            AliVCIMEngine.instance()
                    .getMessageManager()
                    .createStreamMessage(
                            req,
                            new ImSdkValueCallback<ImStreamSender>() {
                                public void a(com.aliyun.im.common.Error error) {
                                    Logger.e(
                                            "create message failed: errorCode="
                                                    + error.code
                                                    + ", errorMsg="
                                                    + error.msg);
                                    if (callback != null) {
                                        callback.onFailure(
                                                requestId,
                                                ErrorCode.SendMessageFailed.ordinal(),
                                                "code:" + error.code + ", msg:" + error.msg);
                                    }
                                }

                                @Override
                                public void c(ImStreamSender streamSender) {
                                    streamSession.setSender(streamSender);
                                    callback.onSuccess(requestId, streamSender.getStreamId());
                                }
                            });
        }
    }

    /**
     * The voice fetch is started on every transition to Connected, though fetchVoiceList's guard
     * lets it run once; listeners get old and new state before engineState is assigned.
     */
    public final void updateEngineState(EngineState state) {
        if (state == EngineState.Connected) {
            fetchVoiceList();
        }
        notifyEngineStateChanged(engineState, state);
        engineState = state;
    }

    /**
     * Tracks the nodes of a multi-node answer for the current round: the first node becomes
     * textMessage and later nodes with a different nodeId are appended to dialogues once each.
     * Example: chunks for nodes n1, n2, n2, n3 leave textMessage at n1 and dialogues as n2, n3.
     * Messages without nodeId or for another request are ignored, and nothing is appended while
     * textMessage has no nodeId.
     */
    public final void mergeDialogueNode(ChatMessage messageChat) {
        if (TextUtils.isEmpty(messageChat.nodeId)) {
            return;
        }

        if (currentRound == null || !currentRound.requestId.equals(messageChat.messageId)) {
            return;
        }

        if (currentRound.textMessage == null) {
            currentRound.textMessage = messageChat;
        } else if (!TextUtils.isEmpty(currentRound.textMessage.nodeId)
                && !messageChat.nodeId.equals(currentRound.textMessage.nodeId)) {
            boolean has = false;
            for (ChatMessage node : currentRound.dialogues) {
                if (node.nodeId != null && node.nodeId.equals(messageChat.nodeId)) {
                    has = true;
                    break;
                }
            }

            if (!has) {
                currentRound.dialogues.add(messageChat);
            }
        }
    }

    /**
     * No round or no textMessage gives Listening, which covers TTS and voice rounds; Failed,
     * Interrupted or Finished give Listening; Printing gives Replaying; any other state, such as
     * the Transfering placeholder, gives Thinking. Listeners hear only changes, with the message
     * id or an empty string.
     */
    public final void refreshAgentState() {
        AgentState oldState = this.agentState;
        ChatMessage agentMessageChat = null;
        AgentState newState = AgentState.Listening;
        if (currentRound != null && currentRound.textMessage != null) {
            agentMessageChat = currentRound.textMessage;
            MessageState messageState = agentMessageChat.state;
            if (messageState == MessageState.Failed
                    || messageState == MessageState.Interrupted
                    || messageState == MessageState.Finished) {
                newState = AgentState.Listening;
            } else {
                if (messageState == MessageState.Printing) {
                    newState = AgentState.Replaying;
                } else {
                    newState = AgentState.Thinking;
                }
            }
        }

        if (oldState != newState) {
            String messageId = "";
            if (agentMessageChat != null) {
                messageId = agentMessageChat.messageId;
            }
            notifyAgentStateChanged(newState, messageId);
        }
    }

    /**
     * Asks for the agent description once and replaces voiceIdList with messageChat.voiceIdList
     * from the reply's templateConfig. Without agentInfo it returns before setting the guard, so a
     * later Connected transition can still fetch.
     */
    public final void fetchVoiceList() {
        if (agentInfo == null) {
            return;
        }

        if (!voiceListFetched) {
            voiceListFetched = true;

            JSONObject data = new JSONObject();
            try {
                data.put("msgType", DESCRIBE_AGENT_TYPE);
                data.put("region", TextUtils.isEmpty(agentInfo.region) ? "" : agentInfo.region);
                String requestId = UUID.randomUUID().toString();
                data.put("requestId", requestId);
                data.put("aiAgentId", agentInfo.agentId);

                sendImCustomMessage(
                        requestId,
                        data,
                        new MessageCallback() {
                            @Override
                            public void onFailure(String requestId, int errorCode, String errorMsg) {
                                Logger.d("fetchVoiceList failed, errorCode " + errorCode + ", errorMsg " + errorMsg);
                            }

                            @Override
                            public void onResponse(String msgRequestId, JSONObject data) {
                                if (requestId.equals(msgRequestId)) {
                                    try {
                                        if (data.has("templateConfig")) {
                                            // templateConfig comes back as a JSON string and is
                                            // parsed a second time; a missing part leaves
                                            // voiceIdList unchanged, while a non-string entry
                                            // throws after the list was cleared and earlier
                                            // entries added.
                                            JSONObject templateConfigObject =
                                                    new JSONObject(data.optString("templateConfig"));
                                            if (templateConfigObject.has("messageChat")) {
                                                JSONObject messageChatObject =
                                                        templateConfigObject.getJSONObject("messageChat");
                                                if (messageChatObject != null
                                                        && messageChatObject.has("voiceIdList")) {
                                                    JSONArray voiceArray =
                                                            messageChatObject.getJSONArray("voiceIdList");
                                                    voiceIdList.clear();
                                                    for (int i = 0; i < voiceArray.length(); i++) {
                                                        voiceIdList.add((String) voiceArray.get(i));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * AUTO picks SEA for any non-empty region not starting with "cn", e.g. "ap-southeast-1", and
     * DEFAULT for "cn-hangzhou" or an empty region; CN and OVERSEA force CN and SEA. agentInfo
     * must be set.
     */
    public final ImAreaCode resolveAreaCode() {
        ImAreaCode areaCode = ImAreaCode.DEFAULT;
        if (RegionSetting.current == RegionSetting.RegionType.AUTO) {
            if (!TextUtils.isEmpty(agentInfo.region) && !agentInfo.region.startsWith("cn")) {
                areaCode = ImAreaCode.SEA;
            }
        } else if (RegionSetting.current == RegionSetting.RegionType.CN) {
            areaCode = ImAreaCode.CN;
        } else if (RegionSetting.current == RegionSetting.RegionType.OVERSEA) {
            areaCode = ImAreaCode.SEA;
        }
        return areaCode;
    }

    /**
     * Reuses a stored user message with this request id, overwriting its text, so a resend keeps
     * the same object; otherwise returns a new message not yet in dialogueList, which
     * startTextRound adds later. userInfo must be set.
     */
    public final ChatMessage findDialogueForUser(String requestId, String text) {
        for (ChatMessage chat : dialogueList) {
            if (chat.messageId.equals(requestId) && chat.ownerId.equals(userInfo.userId)) {
                chat.text = text;
                return chat;
            }
        }

        return new ChatMessage(requestId, text);
    }

    /**
     * Used when a response carries no node id: the first agent message for the request is reused,
     * so every chunk appends to one message; a new one starts in Printing and is appended to
     * dialogueList.
     */
    public final ChatMessage findOrCreateAgentDialogue(String requestId) {
        for (ChatMessage dialogue : dialogueList) {
            if (dialogue.messageId.equals(requestId) && dialogue.ownerId.equals(agentInfo.agentId)) {
                return dialogue;
            }
        }

        ChatMessage dialogue =
                new ChatMessage(requestId, agentInfo.agentId, MessageState.Printing, "");
        dialogueList.add(dialogue);
        return dialogue;
    }

    /**
     * Matches an agent message for the request whose nodeId is empty or equal to ims.nodeId. The
     * empty case catches the startTextRound placeholder, which handleTextResponse then stamps with
     * the first node's id; a chunk for node n2 then skips the n1 message and creates a new one.
     */
    public final ChatMessage findOrCreateByNode(String requestId, ImsMetadata ims) {
        for (ChatMessage dialogue : dialogueList) {
            if (dialogue.messageId.equals(requestId) && dialogue.ownerId.equals(agentInfo.agentId)) {
                if (!TextUtils.isEmpty(dialogue.nodeId)) {
                    if (dialogue.nodeId != null && dialogue.nodeId.equals(ims.nodeId)) {
                        return dialogue;
                    }
                } else {
                    return dialogue;
                }
            }
        }

        ChatMessage dialogue =
                new ChatMessage(requestId, agentInfo.agentId, MessageState.Printing, "");
        dialogue.nodeId = ims.nodeId;
        dialogue.extend = ims.extend;
        dialogueList.add(dialogue);
        return dialogue;
    }

    /**
     * Restarts the IM engine with the token's app credentials and the resolved area code,
     * registers this object for engine and message events, and logs in. A token missing appId,
     * appSign or token ends in ConnectFailed without touching the engine. Progress beyond
     * Connecting is set by e0, f0, g0 and i0, not by the login callback.
     */
    public final void loginIm(AuthToken authToken) {
        if (TextUtils.isEmpty(authToken.appId)
                || TextUtils.isEmpty(authToken.appSign)
                || TextUtils.isEmpty(authToken.token)) {
            Logger.e("invalid appId or appSign");
            notifyError(ErrorCode.InvalidAuthInfo.ordinal(), "invalid appId or appSign", null);
            updateEngineState(EngineState.ConnectFailed);
            return;
        }

        ImSdkConfig config = new ImSdkConfig();
        config.deviceId = userInfo.deviceId;
        config.appId = authToken.appId;
        config.appSign = authToken.appSign;
        config.areaCode = resolveAreaCode();

        // The engine is uninitialised and initialised again on every login, so each login runs
        // with the current config and listeners are added to the fresh setup.
        AliVCIMEngine.instance().unInit();
        AliVCIMEngine.instance().init(context, config);
        AliVCIMEngine.instance().addSdkListener(this);
        AliVCIMEngine.instance().getMessageManager().addMessageListener(this);

        ImLoginReq req = new ImLoginReq();
        req.user.userId = userInfo.userId;
        req.userAuth = new ImAuth();
        req.userAuth.nonce = authToken.nonce;
        req.userAuth.role = authToken.role;
        req.userAuth.timestamp = authToken.timestamp;
        req.userAuth.token = authToken.token;

        // startChat's token callback has already set Connecting, so listeners may receive
        // Connecting to Connecting.
        updateEngineState(EngineState.Connecting);

        AliVCIMEngine.instance()
                .login(
                        req,
                        new ImSdkCallback() {
                            public void a(com.aliyun.im.common.Error error) {
                                Logger.e("IM log failed:" + error.code);
                                // Login failure is reported as InvalidAuthInfo with the IM
                                // message, while engineState stays at Connecting here.
                                notifyError(ErrorCode.InvalidAuthInfo.ordinal(), error.msg, null);
                            }

                            public void b() {
                                Logger.d("IM log success");
                            }
                        });
    }

    /**
     * agentState is updated at once; only the listener call is deferred to the main thread, with
     * the values passed in.
     */
    public void notifyAgentStateChanged (AgentState agentState, String requestId) {
        Logger.d("OnAgentResponseStateChange: [agentState: "+agentState+", requestId: "+requestId+"]");
        this.agentState = agentState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authProvider != null) {
                    authProvider.onAgentStateChanged(agentState, requestId);
                }
            }
        });
    }

    /**
     * The listener receives the states passed in, even if engineState has changed again by the
     * time the post runs.
     */
    public void notifyEngineStateChanged (EngineState oldState, EngineState newState) {
        Logger.d("onEngineStateChange: [oldState: "+oldState+", newState: "+newState+"]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authProvider != null) {
                    authProvider.onEngineStateChanged(oldState, newState);
                }
            }
        });
    }

    /**
     * requestId may be null or empty for errors that belong to no request.
     */
    public void notifyError(int errorCode, String message, String requestId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authProvider != null) {
                    authProvider.onError(new ChatError(errorCode, message), requestId);
                }
            }
        });
    }

    /**
     * Ends an active voice round without sending the final frame: the recorder is stopped and the
     * round and shared sender are released. Without a round it does nothing, a round of another
     * type is only logged, and when not Connected it reports InvalidEngineState with the round's
     * request id.
     */
    @Override
    public void cancelPushVoiceMessage() {
        if (currentRound != null && currentRound.requestId != null) {
            if (engineState != EngineState.Connected) {
                Logger.e("cancelPushVoiceMessage failed, current engineState: " + engineState);
                notifyError(
                        ErrorCode.InvalidEngineState.ordinal(),
                        "cancelPushVoiceMessage failed, current engineState: " + engineState,
                        currentRound.requestId);
                return;
            }

            if (currentRound.type.equals(SPEECH_QUERY_TYPE)) {
                if (currentRound.recorder != null) {
                    currentRound.recorder.stop();
                }
                releaseRound();
            } else {
                Logger.e("cancelPushVoiceMessage failed, current roundType: " + currentRound.type);
            }
        }
    }

    /**
     * chatMessage is null when the TTS round has no ttsMessage.
     */
    public void notifyPlaybackState (ChatMessage chatMessage, PlaybackState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authProvider != null) {
                    authProvider.onPlaybackStateChanged(chatMessage, state);
                }
            }
        });
    }

    /**
     * Returns null after reporting InvalidEngineState when not Connected; callers must check
     * before adding attachments.
     */
    @Override
    public AttachmentUploader createAttachmentUploader() {
        if (engineState != EngineState.Connected) {
            Logger.e("createAttachmentUploader failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "createAttachmentUploader failed, current engineState: " + engineState,
                    "");
            return null;
        }
        return new ImAttachmentUploader();
    }

    public void notifyCustomMessage (String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authProvider != null) {
                    authProvider.onCustomMessage(message);
                }
            }
        });
    }

    /**
     * Empty string when no round is active.
     */
    @Override
    public String getRoundType() {
        if (currentRound != null) {
            return currentRound.type;
        }
        return "";
    }

    public void notifyMessageUpdated (ChatMessage message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authProvider != null) {
                    authProvider.onMessageUpdated(message);
                }
            }
        });
    }

    /**
     * A message without dialogueId exists only locally and is removed from dialogueList at once;
     * otherwise a DeleteAIAgentDialogue request goes out, with nodeId for node messages, and the
     * local copy is removed only after the agent confirms. A failure keeps the message and reports
     * DeleteMessageFailed.
     */
    @Override
    public void deleteMessage(ChatMessage message, MessageListener messageListener) {
        if (engineState != EngineState.Connected) {
            Logger.e("deleteMessage failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "deleteMessage failed, current engineState: " + engineState,
                    "");
            return;
        }

        if (TextUtils.isEmpty(message.dialogueId)) {
            dialogueList.remove(message);
            if (messageListener != null) {
                messageListener.onSuccess(message);
            }
        } else {
            JSONObject data = new JSONObject();
            try {
                data.put("msgType", DELETE_DIALOGUE_TYPE);
                String requestId = UUID.randomUUID().toString();
                data.put(
                        "region", !TextUtils.isEmpty(agentInfo.region) ? agentInfo.region : "");
                data.put("requestId", requestId);
                data.put("sessionId", sessionId);
                data.put("dialogueId", message.dialogueId);

                if (!TextUtils.isEmpty(message.nodeId)) {
                    data.put("nodeId", message.nodeId);
                }

                sendImCustomMessage(
                        requestId,
                        data,
                        new MessageCallback() {
                            @Override
                            public void onResponse(String requestId, JSONObject data) {
                                dialogueList.remove(message);

                                if (messageListener != null) {
                                    messageListener.onSuccess(message);
                                }
                            }

                            @Override
                            public void onFailure(String requestId, int errorCode, String errorMsg) {
                                Logger.e(
                                        "deleteMessage failed, errorCode "
                                                + errorCode
                                                + ", errorMsg "
                                                + errorMsg);
                                if (messageListener != null) {
                                    messageListener.onError(
                                            message,
                                            new ChatError(
                                                    ErrorCode.DeleteMessageFailed.ordinal(), errorMsg));
                                }
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyMessageAdded (ChatMessage message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authProvider != null) {
                    authProvider.onMessageAdded(message);
                }
            }
        });
    }

    @Override
    public void unInitSdk() {
        AliVCIMEngine.instance().unInit();
    }

    /**
     * Receives an IM error, logs its code and message, and sets ConnectFailed.
     */
    public void e0(com.aliyun.im.common.Error error) {
        Logger.e("IM onConnectFailed, code: " + error.code + ", msg: " + error.msg);
        updateEngineState(EngineState.ConnectFailed);
    }

    /**
     * Does nothing in Init. engineState returns to Init only after a successful logout, so with
     * logout false it keeps its current value and startChat, which needs Init, rejects a new chat.
     */
    @Override
    public void disconnect(boolean logout) {
        if (engineState == EngineState.Init) {
            return;
        }

        // The running answer, playback and voice push are stopped before agentInfo and userInfo
        // are cleared.
        interruptResponse();
        stopPlayMessage();
        releaseRound();
        agentInfo = null;
        userInfo = null;

        // releaseRound already released the sender when a round existed; this covers a sender held
        // without a round.
        streamSession.releaseSender();

        if (logout && AliVCIMEngine.instance().isLogin()) {
            AliVCIMEngine.instance()
                    .logout(
                            new ImSdkCallback() {
                                public void a(com.aliyun.im.common.Error error) {}

                                public void b() {
                                    updateEngineState(EngineState.Init);
                                }
                            });

            // Listeners are removed right after logout is requested, without waiting for its
            // result.
            AliVCIMEngine.instance().removeSdkListener(this);
            AliVCIMEngine.instance().getMessageManager().removeMessageListener(this);
        }
    }

    public void f0() {
        Logger.d("IM onConnectSuccess");
        updateEngineState(EngineState.Connected);
    }

    public void g0() {
        Logger.d("IM onConnecting");
        updateEngineState(EngineState.Connecting);
    }

    public void h0(String first, String second) {}

    /**
     * Maps disconnect code 2 to KickedOutBySystem, 4 to KickedByUserReplace and any other code to
     * UnknownError, reports it, then sets Disconnected.
     */
    public void i0(int code) {
        Logger.e("IM onDisconnect, code: " + code);
        ErrorCode errorCode = ErrorCode.UnknownError;
        if (code == 2) {
            errorCode = ErrorCode.KickedOutBySystem;
        } else if (code == 4) {
            errorCode = ErrorCode.KickedByUserReplace;
        }
        notifyError(errorCode.ordinal(), "IM onDisconnect, code: " + code, "");
        updateEngineState(EngineState.Disconnected);
    }

    public void j0(ImLinkStateEvent event) {
        Logger.d(
                "IM onLinkStateEvent, current: "
                        + event.getCurrentState().getValue()
                        + ", previous: "
                        + event.getPreviousState().getValue());
    }

    public void p0(ArrayList<ImGroupInfo> result) {
        Logger.d("IM onReconnectSuccess");
    }

    /**
     * Asks authProvider for a fresh token for the current user and hands the IM callback an ImAuth
     * built from it. userInfo must be set, and without an authProvider this method does not answer
     * callback.
     */
    public void v0(ImTokenCallback callback) {
        Logger.e("IM onTokenExpired");
        if (authProvider != null) {
            authProvider.requestAuthToken(
                    userInfo.userId,
                    new AuthTokenCallback() {
                        @Override
                        public void onAuthToken(AuthToken authToken) {
                            ImAuth auth = new ImAuth();
                            auth.nonce = authToken.nonce;
                            auth.role = authToken.role;
                            auth.timestamp = authToken.timestamp;
                            auth.token = authToken.token;

                            callback.onSuccess(() -> auth);
                        }
                    });
        }
    }

    /**
     * Sends the closing SpeechQuery frame: stops the recorder, then sends isEnd true with no
     * audio, the recording format and any uploaded attachments. The final transcription later
     * reaches handleSpeechTranscription, which starts the text round and calls the stored
     * listener. Without a held sender nothing is sent.
     */
    @Override
    public void finishPushVoice(MessageListener messageListener) {
        if (currentRound == null || currentRound.requestId == null) {
            return;
        }

        if (engineState != EngineState.Connected) {
            Logger.e("finishPushVoiceMessage failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "finishPushVoiceMessage failed, current engineState: " + engineState,
                    currentRound.requestId);
            return;
        }

        // Stored before the round-type check, so a call during a non-voice round still replaces
        // the listener.
        finishCallback = messageListener;

        if (currentRound.type.equals(SPEECH_QUERY_TYPE)) {
            if (currentRound.recorder != null) {
                // stop leaves recorder set, so its sample rate and channels are still read below;
                // the 16000 and 1 defaults apply only when the round has no recorder.
                currentRound.recorder.stop();
            }

            if (streamSession.getSender() != null) {
                JSONObject data = new JSONObject();
                try {
                    data.put("msgType", SPEECH_QUERY_TYPE);
                    data.put("requestId", currentRound.requestId);
                    data.put("aiAgentId", agentInfo.agentId);
                    data.put("sessionId", sessionId);
                    data.put("isEnd", true);
                    data.put("format", "pcm");
                    data.put(
                            "region",
                            TextUtils.isEmpty(agentInfo.region) ? "" : agentInfo.region);
                    data.put(
                            "sampleRate",
                            currentRound.recorder != null ? currentRound.recorder.getSampleRate() : 16000);
                    data.put(
                            "channels",
                            currentRound.recorder != null ? currentRound.recorder.getChannels() : 1);
                    data.put("bitDepth", 16);
                    data.put("templateConfig", templateConfig != null ? templateConfig.toJsonString() : "{}");
                    data.put("userData", userData != null ? userData : "{}");

                    JSONArray outputModalities = new JSONArray();
                    outputModalities.put("text");
                    data.put("outputModalities", outputModalities);

                    // The uploader is cast to ImAttachmentUploader, so it must come from
                    // createAttachmentUploader.
                    if (currentRound.uploader != null
                            && currentRound.uploader.getAttachments().size() > 0) {
                        data.put(
                                "inputModalities",
                                ((ImAttachmentUploader) currentRound.uploader).buildInputModalities());
                    }

                    MessageFrame messageFrame = new MessageFrame(data, null);
                    byte[] messageByte = messageFrame.encode();

                    if (currentRound.uploader != null
                            && currentRound.uploader.getAttachments().size() > 0) {
                        streamSession.getSender().sendByteDataWithAttachments(
                                messageByte, messageByte.length,
                                ((ImAttachmentUploader) currentRound.uploader).getUploadedImAttachments(),
                                true);
                    } else {
                        // true marks this as the last frame of the voice stream, unlike the audio
                        // frames that recorderCallback sends with false.
                        streamSession.getSender().sendByteData(messageByte, messageByte.length, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Logger.e("finishPushVoiceMessage failed, current roundType: " + currentRound.type);
        }
    }

    @Override
    public ShareConfig parseShareConfig(String uri) {
        return decodeShareConfig(uri);
    }

    /**
     * Validates a share config and asks the HTTP service for a chat token for userId and the
     * config's agent; on success the listener gets a new AgentInfo with the config's region,
     * defaulting to cn-shanghai, plus the token. A null or expired config fails with InvalidParam,
     * and without httpClient nothing is reported.
     */
    @Override
    public void generateShareChat(ShareConfig config, String userId, ShareCallback listener) {
        if (config == null) {
            Logger.e("generateShareAgentChat failed, shareConfig is null");
            if (listener != null) {
                listener.onError(new ChatError(ErrorCode.InvalidParam.ordinal(), ""));
            }
            return;
        }

        long now = System.currentTimeMillis();
        // expire is compared with the current time in milliseconds; an expired config stops here.
        if (now > config.expire) {
            Logger.e("generateShareAgentChat failed, shareConfig is expired");
            if (listener != null) {
                listener.onError(new ChatError(ErrorCode.InvalidParam.ordinal(), ""));
            }
            return;
        }

        if (httpClient != null) {
            try {
                JSONObject body = new JSONObject();
                body.put("ai_agent_id", config.agentId);
                body.put("user_id", userId);
                // expire in the request body is fixed at 3600, independent of config.expire
                // checked above.
                body.put("expire", 3600);
                body.put(
                        "region",
                        TextUtils.isEmpty(config.region) ? "cn-shanghai" : config.region);

                String apiPath = "/api/v1/aiagent/generateMessageChatToken";
                httpClient.post(
                        "https://service.example",
                        apiPath,
                        null,
                        body,
                        new HttpRequest.HttpCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                AuthToken authToken = new AuthToken(json);

                                if (listener != null) {
                                    AgentInfo agentInfo = new AgentInfo(config.agentId);
                                    agentInfo.region =
                                            TextUtils.isEmpty(config.region) ? "cn-shanghai" : config.region;
                                    listener.onSuccess(agentInfo, authToken);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                Logger.e("onRequestAuthToken failed: " + errorMessage);

                                if (listener != null) {
                                    listener.onError(new ChatError(errorCode, errorMessage));
                                }
                            }
                        });

            } catch (Exception e) {
                // Errors while building the request are only printed; the listener is not called.
                e.printStackTrace();
            }
        }
    }

    @Override
    public AgentInfo getCurrentAgentInfo() {
        return agentInfo;
    }

    @Override
    public AgentState getAgentState() {
        return this.agentState;
    }

    /**
     * Handles plain IM messages: CustomMessage hands data.text to onCustomMessage and Subtitle
     * builds a ChatMessage from data for onMessageUpdated; other types are ignored. A body that is
     * not JSON or lacks msgType or data is only logged. userInfo and agentInfo must be set for
     * subtitles.
     */
    public void q0(ImMessage message) {
        try {
            JSONObject data = new JSONObject(message.data);
            if (data.getString("msgType") != null) {
                String type = data.getString("msgType");
                if (type.equals(CUSTOM_MESSAGE_TYPE)) {
                    JSONObject dataObject = data.getJSONObject("data");
                    String text = dataObject.getString("text");
                    notifyCustomMessage(text);
                } else if (type.equals(SUBTITLE_TYPE)) {
                    JSONObject dataObject = data.getJSONObject("data");
                    ChatMessage chatMessage = new ChatMessage(dataObject, userInfo.userId, agentInfo.agentId);
                    notifyMessageUpdated(chatMessage);
                }
            }
        } catch (JSONException e) {
            Logger.e("onRecvC2cMessage, msg is not json" + message.data);
        }
    }

    public void r0(ImMessage message, String groupId) {}

    @Override
    public EngineState currentEngineState() {
        return engineState;
    }

    @Override
    public String getVoiceId() {
        return voiceId;
    }

    /**
     * Entry point for agent stream frames: frames from anyone but the current agent, or before
     * startChat, are dropped, and the rest are decoded and routed by msgType. The IM message id is
     * passed on as the stream id that the round keeps for rejectStream.
     */
    public void m0(ImStreamMessage message) {
        if (agentInfo == null || !message.getSender().userId.equals(agentInfo.agentId)) {
            return;
        }

        MessageFrame messageFrame = new MessageFrame(message.getData().getByteData());
        if (messageFrame.json != null) {
            try {
                // getString throws when msgType is missing, which ends processing of this frame in
                // the catch below.
                if (messageFrame.json.getString("msgType") != null) {
                    if (messageFrame.json.getString("msgType").equals(TEXT_RESPONSE_TYPE)) {
                        handleTextResponse(messageFrame.json, message.getMessageId());
                    } else if (messageFrame.json.getString("msgType").equals(ERROR_TYPE)) {
                        handleErrorMessage(messageFrame.json);
                    } else if (messageFrame.json.getString("msgType").equals(TTS_RESPONSE_TYPE)) {
                        handleTtsResponse(messageFrame, message.getMessageId());
                    } else if (messageFrame.json.getString("msgType").equals(SPEECH_TRANSCRIPTION_TYPE)) {
                        handleSpeechTranscription(messageFrame.json, message.getMessageId());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts transcription only for the current voice round with the same requestId; each frame
     * replaces spokenText. On the final frame it creates the finished user message with the
     * round's attachments, and startTextRound replaces the voice round by a text round under the
     * same requestId, so the agent's TextResponse frames that follow match it.
     */
    public final void handleSpeechTranscription(JSONObject data, String streamId) {
        try {
            String requestId = data.getString("requestId");
            if (requestId == null
                    || currentRound == null
                    || !currentRound.type.equals(SPEECH_QUERY_TYPE)
                    || !requestId.equals(currentRound.requestId)) {
                return;
            }

            currentRound.streamId = streamId;
            currentRound.spokenText = data.getString("text");

            // isEnd is required; a frame without it throws after spokenText was already updated
            // and is only logged.
            boolean isEnd = data.getBoolean("isEnd");

            if (isEnd) {
                ChatMessage userMessage =
                        new ChatMessage(
                                requestId,
                                userInfo.userId,
                                MessageState.Finished,
                                currentRound.spokenText);
                userMessage.finished = true;

                if (currentRound.uploader != null && currentRound.uploader.getAttachments().size() > 0) {
                    userMessage.attachments = currentRound.uploader.getAttachments();
                }
                startTextRound(userMessage);

                // finishCallback is called after the text round exists and is kept for later
                // rounds until finishPushVoice replaces it.
                if (finishCallback != null) {
                    finishCallback.onSuccess(userMessage);
                }
            }
        } catch (JSONException e) {
            Logger.e("onReceiveSpeechTranscriptionResponse exception");
        }
    }

    @Override
    public List<String> getVoiceIds() {
        return voiceIdList;
    }

    public void u0(String streamId, int endCode, int subCode, String subMsg) {
        Logger.d(
                "IM onStreamMessageEnd, messageId: "
                        + streamId
                        + ", endCode: "
                        + endCode
                        + ", subCode: "
                        + subCode
                        + ", subMsg: "
                        + subMsg);
    }

    /**
     * For the current text round with the same requestId, marks the failing node's message Failed,
     * also fails the unfinished textMessage and other unfinished nodes, ends the round and
     * refreshes the agent state. An error report is sent whenever code is not Success, even when
     * no round matches; a frame without requestId throws and is skipped.
     */
    public final void handleErrorMessage(JSONObject data) {
        try {
            Logger.d("onReceiveErrorMessage :" + data.toString());
            String requestId = data.getString("requestId");
            ChatError error = parseError(data);

            if (requestId != null
                    && currentRound != null
                    && currentRound.requestId.equals(requestId)
                    && currentRound.type.equals(TEXT_QUERY_TYPE)) {
                ImsMetadata ims = null;
                boolean hasMetadata = false;
                if (data.has("aliImsMetadata")) {
                    JSONObject imsData = data.getJSONObject("aliImsMetadata");
                    ims = new ImsMetadata(imsData);
                    hasMetadata = true;
                }

                ChatMessage messageChat = null;
                if (!hasMetadata || ims == null || TextUtils.isEmpty(ims.nodeId)) {
                    messageChat = findOrCreateAgentDialogue(requestId);
                } else {
                    messageChat = findOrCreateByNode(requestId, ims);
                }
                messageChat.state = MessageState.Failed;

                // Other nodes can only exist with metadata; without it the failing message found
                // above is normally the textMessage itself.
                if (hasMetadata
                        && currentRound.textMessage != null
                        && !currentRound.textMessage.finished
                        && !currentRound.textMessage.nodeId.equals(messageChat.nodeId)) {
                    currentRound.textMessage.state = MessageState.Failed;
                    notifyMessageUpdated(currentRound.textMessage);
                }

                if (currentRound.dialogues.size() > 0) {
                    for (ChatMessage dialogue : currentRound.dialogues) {
                        if (!dialogue.finished && !dialogue.nodeId.equals(messageChat.nodeId)) {
                            dialogue.state = MessageState.Failed;
                            notifyMessageUpdated(dialogue);
                        }
                    }
                }

                // releaseRound runs before refreshAgentState, which then sees no round and reports
                // Listening.
                releaseRound();
                refreshAgentState();
                notifyMessageUpdated(messageChat);
            }

            if (error != null) {
                notifyError(ErrorCode.AgentError.ordinal(), error.message, requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards data as a custom message to the agent and parses the reply JSON; code Success or
     * ChatLogNotFound counts as a response, any other code fails with ChatInternalError and the
     * reply's message. A reply that cannot be parsed or lacks code is only logged and the listener
     * is not called. agentInfo must be set.
     */
    public final void sendImCustomMessage(String requestId, JSONObject data, MessageCallback listener) {
        ImForwardMessageReq req =
                new ImForwardMessageReq.Builder(agentInfo.agentId, data.toString()).build();
        AliVCIMEngine.instance()
                .getMessageManager()
                .forwardCustomMessage(
                        req,
                        new ImSdkValueCallback<ImForwardMessageRsp>() {
                            public void a(com.aliyun.im.common.Error error) {
                                if (listener != null) {
                                    listener.onFailure(requestId, error.code, error.msg);
                                }
                            }

                            @Override
                            public void c(ImForwardMessageRsp data) {
                                if (listener != null) {
                                    String jsonString = data.getData();
                                    try {
                                        JSONObject resultData = new JSONObject(jsonString);

                                        String jsonCode = resultData.getString("code");
                                        if (jsonCode != null
                                                && (jsonCode.equals("Success") || jsonCode.equals("ChatLogNotFound"))) {
                                            listener.onResponse(requestId, resultData);
                                        } else {
                                            listener.onFailure(
                                                    requestId,
                                                    ErrorCode.ChatInternalError.ordinal(),
                                                    resultData.getString("message"));
                                        }
                                    } catch (JSONException e) {
                                        Logger.e("sendIMControllerMessage parase json failed");
                                    }
                                }
                            }
                        });
    }

    /**
     * Replaces the current round with a TTS round for requestId; releasing the previous round also
     * releases the shared sender.
     */
    public final void startTtsRound(ChatMessage messageChat, String requestId) {
        releaseRound();
        currentRound = new ChatRound(TTS_QUERY_TYPE, null, messageChat, requestId);
    }

    /**
     * Plays TTSResponse audio for the current TTS round: the first frame creates and starts an
     * AudioPlayer from its format fields, each payload is written to it, and isEnd finishes
     * playback. Frames for another request or round type are ignored, and format fields are read
     * only from the first frame.
     */
    public final void handleTtsResponse(MessageFrame binAndJsonData, String streamId) {
        try {
            if (currentRound == null
                    || !currentRound.type.equals(TTS_QUERY_TYPE)
                    || !currentRound.requestId.equals(
                    binAndJsonData.json.getString("requestId"))) {
                return;
            }

            byte[] audioData = binAndJsonData.binaryPayload;
            currentRound.streamId = streamId;

            if (currentRound.player == null) {
                String format = binAndJsonData.json.getString("format");
                int sampleRate = binAndJsonData.json.getInt("sampleRate");
                int channels = binAndJsonData.json.getInt("channels");
                int bitDepth = binAndJsonData.json.getInt("bitDepth");

                // Only pcm is accepted; any other format cancels the outgoing stream with code -1
                // and ends the round through stopPlayMessage, since no player exists yet.
                if (format == null || !format.equals("pcm")) {
                    Logger.e("unsupport format");
                    currentRound.cancelSendStream(-1, "unsupport format");
                    stopPlayMessage();
                    return;
                }

                AudioPlayer.SampleFormat sampleFmt = AudioPlayer.SampleFormat.Int16;
                // Any bit depth other than 16 selects Float32, so 32 gives Float32 and so does 8.
                if (bitDepth != 16) {
                    sampleFmt = AudioPlayer.SampleFormat.Float32;
                }

                AudioPlayer player =
                        new AudioPlayer(
                                context,
                                sampleRate,
                                channels,
                                sampleFmt);

                // playerListener reports playback changes and ends the round when playback stops
                // or fails.
                player.setListener(playerListener);
                currentRound.player = player;

                player.start();
            }

            boolean isEnd = binAndJsonData.json.getBoolean("isEnd");
            if (audioData != null && audioData.length > 0) {
                currentRound.player.write(audioData);
            }

            if (isEnd) {
                currentRound.player.finish();
            }
        } catch (JSONException e) {
            Logger.e("onReceiveTTSResponse exception");
        }
    }

    /**
     * True only while the current TTS round's player is Playing for the message with this id.
     */
    @Override
    public boolean isPlaying(String messageId) {
        return currentRound != null
                && currentRound.player != null
                && currentRound.type.equals(TTS_QUERY_TYPE)
                && currentRound.ttsMessage.messageId.equals(messageId)
                && currentRound.player.state == AudioPlayer.PlayerState.Playing;
    }

    /**
     * Applies one TextResponse chunk: finds or creates the agent message for its request and node,
     * appends thinking or answer text, and updates states when the chunk or its node ends. Chunks
     * for a request other than the current text round are still looked up or created in
     * dialogueList, but nothing more is applied or reported.
     */
    public final void handleTextResponse(JSONObject data, String streamId) {
        try {
            boolean hasMetadata = false;
            ImsMetadata ims = null;

            if (data.has("aliImsMetadata")) {
                JSONObject imsData = data.getJSONObject("aliImsMetadata");
                ims = new ImsMetadata(imsData);
                hasMetadata = true;
            }

            ChatMessage messageChat = null;
            if (!hasMetadata || ims == null || TextUtils.isEmpty(ims.nodeId)) {
                messageChat = findOrCreateAgentDialogue(data.getString("requestId"));
            } else {
                messageChat = findOrCreateByNode(data.getString("requestId"), ims);
                messageChat.nodeId = ims.nodeId;
                messageChat.extend = ims.extend;

                mergeDialogueNode(messageChat);
            }

            // Set on every chunk, including messages reached through the placeholder, so per-node
            // messages always belong to the agent.
            messageChat.ownerId = agentInfo.agentId;

            if (currentRound == null
                    || !currentRound.type.equals(TEXT_QUERY_TYPE)
                    || !messageChat.messageId.equals(currentRound.requestId)) {
                return;
            }

            // The user message is reported added with the first chunk only.
            boolean firstChunk = TextUtils.isEmpty(currentRound.streamId);
            // Every chunk overwrites streamId, so interruptResponse rejects the stream of the
            // latest chunk.
            currentRound.streamId = streamId;

            // userDialogueId, userTime, agentDialogueId and text must all be present; a missing
            // key throws and the rest of the chunk is dropped by the catch.
            if (!TextUtils.isEmpty(data.getString("userDialogueId"))
                    && currentRound.userMessage != null) {
                currentRound.userMessage.dialogueId = data.getString("userDialogueId");
            }

            // userTime is in milliseconds and stored as whole seconds, e.g. 65432 becomes 65.
            long timestamp = data.getLong("userTime");
            long seconds = timestamp / 1000;

            if (currentRound.userMessage != null) {
                currentRound.userMessage.timestamp = seconds;
            }
            if (firstChunk) {
                notifyMessageAdded(currentRound.userMessage);
            }

            if (!TextUtils.isEmpty(data.getString("agentDialogueId"))) {
                messageChat.dialogueId = data.getString("agentDialogueId");
            }

            messageChat.type = MessageType.Text;

            // Thinking chunks build thinkingText and keep the message Printing and open; the first
            // later answer chunk marks thinking ended.
            if (data.has("stage") && data.getString("stage").equals("thinking")) {
                messageChat.thinkingText += data.getString("text");
                messageChat.thinkingEnded = false;
                messageChat.state = MessageState.Printing;
                messageChat.finished = false;
                messageChat.ended = false;
            } else {

                if (!TextUtils.isEmpty(messageChat.thinkingText) && !messageChat.thinkingEnded) {
                    messageChat.thinkingEnded = true;
                }

                messageChat.text += data.getString("text");

                // Without an isEnd key the text is appended but state and flags keep their
                // previous values.
                if (data.has("isEnd")) {
                    boolean isEnd = data.getBoolean("isEnd");

                    if (isEnd) {
                        messageChat.state = MessageState.Finished;
                        messageChat.finished = true;
                        messageChat.ended = true;

                        // With nodes the final chunk may belong to a later node, so the first
                        // node's textMessage is closed and reported too.
                        if (hasMetadata
                                && currentRound.textMessage != null
                                && !currentRound.textMessage.ended) {
                            currentRound.textMessage.finished = true;
                            currentRound.textMessage.ended = true;
                            currentRound.textMessage.state = MessageState.Finished;
                            notifyMessageUpdated(currentRound.textMessage);
                        }

                        if (currentRound.dialogues.size() > 0) {
                            for (int i = 0; i < currentRound.dialogues.size(); i++) {
                                ChatMessage dialogue = currentRound.dialogues.get(i);
                                // Every node other than this chunk's is marked finished and
                                // reported; this chunk's message is reported once at the end.
                                if (!dialogue.nodeId.equals(messageChat.nodeId)) {
                                    dialogue.finished = true;
                                    dialogue.ended = true;
                                    dialogue.state = MessageState.Finished;
                                    notifyMessageUpdated(dialogue);
                                }
                            }
                        }

                        // The answer is complete, so the round and the shared sender are released;
                        // refreshAgentState below then reports Listening.
                        releaseRound();
                    } else {
                        // Mid-stream a node counts as finished when its metadata says isEnd, so
                        // one node can finish while later nodes still print.
                        messageChat.finished = hasMetadata && ims != null ? ims.isEnd : false;

                        if (messageChat.finished) {
                            messageChat.state = MessageState.Finished;
                        } else {
                            messageChat.state = MessageState.Printing;
                        }

                        messageChat.ended = false;
                    }
                }
            }
            refreshAgentState();
            notifyMessageUpdated(messageChat);
        } catch (JSONException e) {
            Logger.d("onReceiveTextResponse exception");
        }
    }

    /**
     * The user message is added to dialogueList once, but a round starts only when it has text
     * or attachments. The agent placeholder takes the user message id, which is the request id the
     * responses carry. Transfering makes refreshAgentState report Thinking.
     */
    public final void startTextRound(ChatMessage messageChat) {
        if (!dialogueList.contains(messageChat)) {
            dialogueList.add(messageChat);
        }

        boolean hasAttachments = messageChat.attachments.size() > 0;
        if (TextUtils.isEmpty(messageChat.text) && !hasAttachments) {
            return;
        }

        ChatMessage agentTextMsg = new ChatMessage(messageChat.messageId, "");
        agentTextMsg.type = MessageType.Text;
        agentTextMsg.ownerId = agentInfo.agentId;
        agentTextMsg.state = MessageState.Transfering;

        // releaseRound here ends a preceding voice round, with its recorder and the shared sender,
        // before the text round takes over.
        releaseRound();
        currentRound = new ChatRound(TEXT_QUERY_TYPE, messageChat, agentTextMsg, agentTextMsg.messageId);
        refreshAgentState();
        // The placeholder is reported before it is added to dialogueList; later chunks find it
        // there through findOrCreateAgentDialogue or findOrCreateByNode.
        notifyMessageUpdated(agentTextMsg);
        dialogueList.add(agentTextMsg);
    }

    /**
     * Sends a text query, optionally with uploaded attachments: checks state and uploads, stops
     * playback, voice push and any running answer, then opens a fresh stream whose create callback
     * sends the single request frame. When that stream ends successfully the user message is
     * marked Finished and startTextRound begins waiting for the answer. Non-text requests fail
     * with InvalidParam.
     */
    @Override
    public void sendMessage(SendRequest request, MessageListener messageListener) {
        if (engineState != EngineState.Connected) {
            Logger.e("sendMessage failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "sendMessage failed, current engineState: " + engineState,
                    request.requestId);
            return;
        }

        if (request.uploader != null && !request.uploader.allUploaded()) {
            Logger.e("sendMessage failed, attachmentUploader is not all upload sussess");
            notifyError(
                    ErrorCode.AttachmentNotAllUploadSuccess.ordinal(),
                    "sendMessage failed, attachmentUploader is not all upload sussess",
                    request.requestId);
            return;
        }

        if (request.messageType == MessageType.Text) {
            stopPlayMessage();
            cancelPushVoiceMessage();
            interruptResponse();

            // The message id is the request id, which later ties the response frames and the agent
            // placeholder to this message.
            ChatMessage textMsg = findDialogueForUser(request.requestId, request.text);
            textMsg.ownerId = userInfo.userId;
            textMsg.state = MessageState.Init;

            JSONObject data = new JSONObject();
            try {
                data.put("msgType", TEXT_QUERY_TYPE);
                data.put("requestId", request.requestId);
                data.put("aiAgentId", agentInfo.agentId);
                data.put("region", TextUtils.isEmpty(agentInfo.region) ? "" : agentInfo.region);
                data.put("sessionId", sessionId);
                data.put("text", request.text);
                data.put("templateConfig", templateConfig != null ? templateConfig.toJsonString() : "{}");
                data.put("userData", userData != null ? userData : "{}");

                JSONArray outputModalities = new JSONArray();
                outputModalities.put("text");
                data.put("outputModalities", outputModalities);

                if (request.uploader != null && request.uploader.getAttachments().size() > 0) {
                    data.put(
                            "inputModalities",
                            ((ImAttachmentUploader) request.uploader).buildInputModalities());
                    textMsg.attachments = request.uploader.getAttachments();
                    // With attachments the user message is reported added here; without them
                    // handleTextResponse reports it with the first answer chunk.
                    notifyMessageAdded(textMsg);
                }

                // requestId is set before the callbacks and start, so StreamSession treats
                // callbacks of any earlier request as stale.
                streamSession.setRequestId(request.requestId);
                streamSession.setSendCallback(new StreamCallback() {
                    @Override
                    public void onSuccess(String requestId, String streamId) {
                        if (requestId.equals(textMsg.messageId)) {
                            textMsg.state = MessageState.Finished;
                            if (messageListener != null) {
                                messageListener.onSuccess(textMsg);
                            }

                            startTextRound(textMsg);
                        }
                    }

                    @Override
                    public void onFailure(String requestId, int errorCode, String errorMsg) {
                        Logger.e("send Message failed, code:"+errorCode+",errorMsg:"+errorMsg);
                        textMsg.state = MessageState.Failed;
                        if (messageListener != null) {
                            messageListener.onError(
                                    textMsg, new ChatError(errorCode, errorMsg));
                        }
                    }
                });
                // Releasing first forces start to create a new stream for this request instead of
                // finding a held sender and doing nothing.
                streamSession.releaseSender();
                streamSession.setCreateCallback(new StreamCallback() {
                    @Override
                    public void onSuccess(String requestId, String streamId) {
                        // data is encoded only once the stream exists; with attachments the
                        // uploader must be an ImAttachmentUploader for the cast.
                        MessageFrame messageFrame = new MessageFrame(data, null);
                        try {
                            byte[] messageByte = messageFrame.encode();
                            if (request.uploader != null && request.uploader.getAttachments().size() > 0) {
                                streamSession.getSender().sendByteDataWithAttachments(
                                        messageByte, messageByte.length,
                                        ((ImAttachmentUploader) request.uploader).getUploadedImAttachments(),
                                        true);
                            } else {
                                streamSession.getSender().sendByteData(messageByte, messageByte.length, true);
                            }
                        } catch (IOException e) {
                            Logger.e("create stream message failed");
                        }
                    }

                    @Override
                    public void onFailure(String requestId, int errorCode, String errorMsg) {
                        Logger.e("send Message failed, code:"+errorCode+",errorMsg:"+errorMsg);
                        textMsg.state = MessageState.Failed;
                        if (messageListener != null) {
                            messageListener.onError(
                                    textMsg, new ChatError(errorCode, errorMsg));
                        }
                    }
                });
                streamSession.start();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            notifyError(
                    ErrorCode.InvalidParam.ordinal(),
                    "sendMessage failed, messageType is not ARTCAIChatMessageType.Text",
                    request.requestId);
        }
    }

    /**
     * Begins a chat from Init only: stores user, agent and session id, then either reuses an IM
     * login of the same user, going straight to Connected, or asks authProvider for a token and
     * logs in. An existing login of another user is logged out first. Without an authProvider no
     * login starts and engineState stays Init.
     */
    @Override
    public void startChat(UserInfo userInfo, AgentInfo agentInfo, String sessionId) {
        if (engineState != EngineState.Init) {
            Logger.e("startChat failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "startChat failed, current engineState: " + engineState,
                    null);
            return;
        }

        if (TextUtils.isEmpty(agentInfo.agentId)) {
            Logger.e("startChat failed, agentInfo.agentId is null");
            notifyError(
                    ErrorCode.InvalidUserInfo.ordinal(),
                    "startChat failed, agentInfo.agentId is null",
                    null);
            return;
        }
        // Example: user u1 and agent a9 with no session id give the session id u1_a9.
        this.sessionId = TextUtils.isEmpty(sessionId) ? userInfo.userId + "_"+agentInfo.agentId : sessionId;
        this.userInfo = userInfo;
        this.agentInfo = agentInfo;

        if (AliVCIMEngine.instance().isLogin()) {
            if (AliVCIMEngine.instance().getCurrentUserId().equals(userInfo.userId)) {
                AliVCIMEngine.instance().addSdkListener(this);
                AliVCIMEngine.instance().getMessageManager().addMessageListener(this);
                updateEngineState(EngineState.Connected);
                return;
            }
            // logout is requested without a callback, and isLogin is checked again below before a
            // new token is requested.
            AliVCIMEngine.instance().logout(null);
        }

        if (!AliVCIMEngine.instance().isLogin()) {
            if (authProvider != null) {
                authProvider.requestAuthToken(
                        userInfo.userId,
                        new AuthTokenCallback() {
                            @Override
                            public void onAuthToken(AuthToken authToken) {
                                if (authToken != null) {
                                    updateEngineState(EngineState.Connecting);
                                    loginIm(authToken);
                                } else {
                                    Logger.e("loginIM failed, token is null");
                                    updateEngineState(EngineState.ConnectFailed);
                                    notifyError(
                                            ErrorCode.InvalidAuthInfo.ordinal(),
                                            "startChat failed, ARTCAIChatAuthToken is null",
                                            null);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Requests one page of stored dialogues for this session between startTime and endTime, given
     * in seconds and sent in milliseconds, e.g. 1500 becomes 1500000. Each returned dialogue
     * becomes a ChatMessage relative to the current user and agent, a reply without dialogues
     * yields an empty list, and a reply under another request id is reported as ChatInternalError.
     */
    @Override
    public void queryMessageList(QueryParams params, QueryCallback messageListener) {
        if (engineState != EngineState.Connected) {
            Logger.e("queryMessageList failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "queryMessageList failed, current engineState: " + engineState,
                    "");
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("msgType", LIST_DIALOGUES_TYPE);
            String sequenceId = UUID.randomUUID().toString();
            data.put("requestId", sequenceId);
            data.put("sessionId", sessionId);
            data.put("region", !TextUtils.isEmpty(agentInfo.region) ? agentInfo.region : "");
            data.put("startTime", params.startTime * 1000L);
            data.put("endTime", params.endTime * 1000L);
            data.put("pageNumber", params.pageNumber);
            data.put("pageSize", params.pageSize);
            data.put("order", params.descending ? "desc" : "asc");

            sendImCustomMessage(
                    sequenceId,
                    data,
                    new MessageCallback() {
                        @Override
                        public void onResponse(
                                String messageId, JSONObject data) {
                            if (sequenceId.equals(messageId)) {
                                try {
                                    if (data.has("dialogues")) {
                                        List<ChatMessage> dialogues = new ArrayList<>();
                                        JSONArray dialogueArray = data.getJSONArray("dialogues");

                                        for (int i = 0; i < dialogueArray.length(); i++) {
                                            JSONObject dialogData = dialogueArray.getJSONObject(i);
                                            if (dialogData != null) {
                                                dialogues.add(
                                                        new ChatMessage(
                                                                dialogData, userInfo.userId, agentInfo.agentId));
                                            }
                                        }

                                        if (messageListener != null) {
                                            messageListener.onSuccess(dialogues);
                                        }
                                    } else {
                                        List<ChatMessage> dialogues = new ArrayList<>();
                                        if (messageListener != null) {
                                            messageListener.onSuccess(dialogues);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (messageListener != null) {
                                    messageListener.onError(
                                            new ChatError(ErrorCode.ChatInternalError.ordinal(), ""));
                                }
                            }
                        }

                        @Override
                        public void onFailure(String requestId, int errorCode, String errorMsg) {
                            Logger.e(
                                    "queryMessageList failed, errorCode "
                                            + errorCode
                                            + ", errorMsg "
                                            + errorMsg);
                            if (messageListener != null && sequenceId.equals(requestId)) {
                                messageListener.onError(new ChatError(errorCode, errorMsg));
                            }
                        }
                    });
        } catch (JSONException e) {
            Logger.d("queryMessageList JSONObject failed");
        }
    }

    /**
     * Starts a voice round: stops any voice push, playback and answer, creates a 16000 Hz mono
     * recorder and opens a fresh stream; recording starts only once the stream exists, and
     * recorderCallback then sends each chunk. Returns true once the request is issued, before the
     * stream exists, and false when not Connected or the request is not a voice message.
     */
    @Override
    public boolean startPushVoice(SendRequest request) {
        if (engineState != EngineState.Connected) {
            Logger.e("startPushVoiceMessage failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "startPushVoiceMessage failed, current engineState: " + engineState,
                    request.requestId);
            return false;
        }

        if (request.messageType == MessageType.Voice) {
            cancelPushVoiceMessage();
            stopPlayMessage();
            interruptResponse();
            releaseRound();

            // The shared sender is released so start opens a new stream for this request.
            streamSession.releaseSender();

            Logger.d("startPushVoiceMessage requestId: " + request.requestId);
            this.currentRound = new ChatRound(request.requestId, SPEECH_QUERY_TYPE);
            this.currentRound.recorder = new AudioRecorder(context, 16000, 1, request.requestId);
            this.currentRound.recorder.setListener(recorderCallback);
            // The uploader is kept on the round so finishPushVoice and the final transcription can
            // attach its files.
            this.currentRound.uploader = request.uploader;

            streamSession.setRequestId(request.requestId);
            streamSession.setCreateCallback(new StreamCallback() {
                @Override
                public void onFailure(String requestId, int errorCode, String errorMsg) {
                    Logger.e("startPushVoiceMessage failed, code:"+errorCode+",errorMsg:"+errorMsg);
                    // Creation or stream failure ends the voice round, with its recorder, and
                    // reports VoiceMessageSendFailed under the request id.
                    releaseRound();
                    notifyError(
                            ErrorCode.VoiceMessageSendFailed.ordinal(),
                            errorMsg,
                            request.requestId);
                }

                @Override
                public void onSuccess(String requestId, String streamId) {
                    // A push cancelled before its stream exists closes that stream instead.
                    if (currentRound == null || !requestId.equals(currentRound.requestId)) {
                        streamSession.releaseSender();
                        return;
                    }
                    currentRound.recorder.start();
                }
            });

            streamSession.setSendCallback(new StreamCallback() {
                @Override
                public void onFailure(String requestId, int errorCode, String errorMsg) {
                    Logger.e("startPushVoiceMessage failed, code:"+errorCode+",errorMsg:"+errorMsg);
                    releaseRound();
                    notifyError(
                            ErrorCode.VoiceMessageSendFailed.ordinal(),
                            errorMsg,
                            request.requestId);
                }

                // A normal end of the voice stream needs no action here; the transcription frames
                // drive what follows.
                @Override
                public void onSuccess(String requestId, String streamId) {

                }
            });

            streamSession.start();

            return true;
        }

        return false;
    }

    @Override
    public void setUserData(String userData) {
        this.userData = userData;
    }

    @Override
    public void setTemplateConfig(TemplateConfig config) {
        this.templateConfig = config;
    }

    /**
     * Asks the agent to speak a text message: stops playback, any answer and any voice push, sets
     * the voice, and sends a TTSQuery under a new random request id. When that outgoing stream
     * ends successfully the listener succeeds and a TTS round starts for the request id, which
     * handleTtsResponse then matches. Null or non-text messages are ignored; empty text reports
     * InvalidParam.
     */
    @Override
    public void startPlayMessage(
            ChatMessage messageChat,
            String voiceId,
            MessageListener messageListener) {
        if (engineState != EngineState.Connected) {
            Logger.e("startPlayMessage failed, current engineState: " + engineState);
            notifyError(
                    ErrorCode.InvalidEngineState.ordinal(),
                    "startPlayMessage failed, current engineState: " + engineState,
                    "");
            return;
        }

        if (messageChat == null || messageChat.type != MessageType.Text) {
            return;
        }

        if (TextUtils.isEmpty(messageChat.text)) {
            Logger.e("startPlayMessage failed, message text is empty");
            notifyError(
                    ErrorCode.InvalidParam.ordinal(),
                    "startPlayMessage failed, message text is empty",
                    "");
            return;
        }

        this.voiceId = voiceId;

        stopPlayMessage();
        interruptResponse();
        cancelPushVoiceMessage();

        if (templateConfig == null) {
            templateConfig = new TemplateConfig("", voiceId);
        }

        // The chosen voice also replaces the voice in templateConfig, so later text and voice
        // queries send it as well.
        templateConfig.voiceId = voiceId;

        JSONObject data = new JSONObject();
        try {
            data.put("msgType", TTS_QUERY_TYPE);
            data.put("region", !TextUtils.isEmpty(agentInfo.region) ? agentInfo.region : "");
            String requestId = UUID.randomUUID().toString();
            data.put("requestId", requestId);
            data.put("aiAgentId", agentInfo.agentId);
            data.put("sessionId", sessionId);
            data.put("text", messageChat.text);
            data.put("templateConfig", templateConfig != null ? templateConfig.toJsonString() : "{}");
            data.put("userData", userData != null ? userData : "{}");
            streamSession.setRequestId(requestId);
            streamSession.setSendCallback(new StreamCallback() {
                @Override
                public void onSuccess(String streamRequestId, String streamId) {
                    if (streamRequestId.equals(requestId)) {
                        if (messageListener != null) {
                            messageListener.onSuccess(messageChat);
                        }
                        startTtsRound(messageChat, requestId);
                    }
                }

                @Override
                public void onFailure(String streamRequestId, int errorCode, String errorMsg) {
                    if (messageListener != null) {
                        messageListener.onError(
                                messageChat,
                                new ChatError(
                                        ErrorCode.StartPlayMessageFailed.ordinal(), errorMsg));
                    }
                }
            });
            streamSession.setCreateCallback(new StreamCallback() {
                @Override
                public void onSuccess(String streamRequestId, String streamId) {
                    MessageFrame messageFrame = new MessageFrame(data, null);
                    try {
                        byte[] messageByte = messageFrame.encode();
                        streamSession.getSender().sendByteData(messageByte, messageByte.length, true);
                    } catch (IOException e) {
                        Logger.e("create stream message failed");
                    }
                }

                @Override
                public void onFailure(String streamRequestId, int errorCode, String errorMsg) {
                    if (messageListener != null) {
                        messageListener.onError(
                                messageChat,
                                new ChatError(
                                        ErrorCode.StartPlayMessageFailed.ordinal(), errorMsg));
                    }
                }
            });
            streamSession.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for code Success or when code is missing. AgentNotFound maps to its own error,
     * every other code to ChatInternalError, carrying the message field or, if absent, the code as
     * text.
     */
    public final ChatError parseError(JSONObject root) {
        if (root == null) {
            return null;
        }

        try {
            String code = root.getString("code");
            if (!code.equals("Success")) {
                String message = code;
                if (root.has("message")) {
                    message = root.getString("message");
                }

                if (code.equals("AgentNotFound")) {
                    return new ChatError(ErrorCode.AgentNotFound.ordinal(), message);
                }

                return new ChatError(ErrorCode.ChatInternalError.ordinal(), message);
            }
        } catch (JSONException e) {
            Logger.d("parseError exception");
        }

        return null;
    }

    /**
     * Acts only on a TTS round: while audio is playing and a stream id is known, the incoming
     * stream is rejected with code 0; then the player is stopped, the round released and the agent
     * state refreshed. Other round types are left untouched, so callers can use it before starting
     * any new request.
     */
    @Override
    public void stopPlayMessage() {
        Logger.e("stopPlayMessage");
        if (currentRound != null && currentRound.type.equals(TTS_QUERY_TYPE)) {
            if (currentRound.player != null) {

                if (currentRound.player.state == AudioPlayer.PlayerState.Playing) {
                    String streamId = currentRound.streamId;
                    if (!TextUtils.isEmpty(streamId)) {
                        rejectStream(
                                streamId,
                                0,
                                "stop play by user",
                                new StreamCallback() {
                                    @Override
                                    public void onFailure(String requestId, int errorCode, String errorMsg) {
                                        Logger.e("stopPlayMessage failed, error: " + errorCode);
                                        notifyError(
                                                ErrorCode.StopPlayMessageFailed.ordinal(),
                                                "code:" + errorCode + ", msg:" + errorMsg,
                                                "");
                                    }

                                    @Override
                                    public void onSuccess(String requestId, String streamId) {}
                                });
                    }
                }
                currentRound.player.stop();
            }
            releaseRound();
            refreshAgentState();
        }
    }

    /**
     * Stops an unfinished text answer. Before the first chunk there is no stream to reject, so the
     * round is simply dropped; otherwise the incoming stream is rejected and textMessage and
     * unfinished nodes are marked Interrupted and reported without waiting for the reject result.
     * Voice and TTS rounds have no textMessage and are left alone.
     */
    @Override
    public void interruptResponse() {
        if (currentRound == null
                || currentRound.textMessage == null
                || currentRound.textMessage.state == MessageState.Finished) {
            return;
        }

        if (TextUtils.isEmpty(currentRound.streamId)) {
            releaseRound();
            refreshAgentState();
            return;
        }

        rejectStream(
                currentRound.streamId,
                0,
                "interruption by user",
                new StreamCallback() {
                    @Override
                    public void onFailure(String requestId, int errorCode, String errorMsg) {
                        Logger.e("interruptAgentResponse failed, error: " + errorCode);
                        notifyError(
                                ErrorCode.InterruptAgentFailed.ordinal(),
                                "code:" + errorCode + ", msg:" + errorMsg,
                                "");
                    }

                    @Override
                    public void onSuccess(String requestId, String streamId) {
                        Logger.d("interruptAgentResponse success, requestId: " + requestId + ", streamId "+streamId);
                    }
                });

        if (currentRound != null && currentRound.textMessage != null) {
            currentRound.textMessage.state = MessageState.Interrupted;

            if (currentRound.dialogues.size() > 0) {
                for (ChatMessage messageChat : currentRound.dialogues) {
                    if (!messageChat.finished) {
                        messageChat.state = MessageState.Interrupted;
                        notifyMessageUpdated(messageChat);
                    }
                }
            }

            notifyMessageUpdated(currentRound.textMessage);
        }

        releaseRound();
        refreshAgentState();
    }

    /**
     * Rejects an incoming stream by its id with a one-byte code and reason. Both callbacks receive
     * an empty request id, and an empty streamId fails at once with code 0.
     */
    public final void rejectStream(
            String streamId,
            int errorCode,
            String reason,
            StreamCallback callback) {
        if (TextUtils.isEmpty(streamId)) {
            if (callback != null) {
                callback.onFailure("", 0, "streamId is null");
            }
            return;
        }

        ImRejectStreamMessageReq req =
                new ImRejectStreamMessageReq.Builder(streamId, ImStreamReceiverType.REGISTER_URL)
                        .rejectCode((byte) errorCode)
                        .rejectMsg(reason)
                        .build();

        AliVCIMEngine.instance()
                .getMessageManager()
                .rejectStreamMessage(
                        req,
                        new ImSdkCallback() {
                            public void b() {
                                if (callback != null) {
                                    callback.onSuccess("", streamId);
                                }
                            }

                            public void a(com.aliyun.im.common.Error error) {
                                Logger.e("rejectStreamMessage failed , streamId: "+streamId+", errorCode: "+error.code+", errorMsg: "+error.msg);

                                if (callback != null) {
                                    callback.onFailure("", error.code, error.msg);
                                }
                            }
                        });
    }

    /**
     * Ends the current round: releases the shared stream sender, stops and drops the recorder, and
     * clears currentRound. It neither stops the player nor notifies listeners, so callers stop
     * playback and refresh the agent state themselves.
     */
    public final void releaseRound() {
        if (currentRound != null) {
            currentRound.releaseStream();
            currentRound.stopRecorder();
        }
        currentRound = null;
    }

    /**
     * Decodes a Base64 string into JSON and builds a ShareConfig; bad Base64, bad JSON or a
     * ShareConfig failure all yield null, which generateShareChat rejects with InvalidParam.
     */
    public final ShareConfig decodeShareConfig(String encoded) {
        try {
            String jsonStr = new String(Base64.decode(encoded, Base64.DEFAULT));
            JSONObject json = new JSONObject(jsonStr);
            return new ShareConfig(json);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("parseShareConfigChat : " + e.getMessage());
            return null;
        }
    }

    /**
     * Translates player states to PlaybackState, reporting any other player state as Init, for the
     * round's TTS message. Stopped or Failed ends the TTS round through stopPlayMessage.
     */
    public AudioPlayer.PlayerListener playerListener =
            new AudioPlayer.PlayerListener() {
                @Override
                public void onStateChanged(AudioPlayer.PlayerState playerState) {
                    PlaybackState newState = PlaybackState.Init;
                    if (playerState == AudioPlayer.PlayerState.Playing) {
                        newState = PlaybackState.Playing;
                    } else if (playerState == AudioPlayer.PlayerState.Stopped) {
                        newState = PlaybackState.Stopped;
                    } else if (playerState == AudioPlayer.PlayerState.Failed) {
                        newState = PlaybackState.Failed;
                    }

                    if (currentRound.ttsMessage != null) {
                        notifyPlaybackState(currentRound.ttsMessage, newState);
                    } else {
                        notifyPlaybackState(null, newState);
                    }

                    if (newState == PlaybackState.Failed || newState == PlaybackState.Stopped) {
                        stopPlayMessage();
                    }
                }
            };

    /**
     * Sends each recorded chunk as a non-final SpeechQuery frame carrying the PCM bytes. Chunks
     * are dropped once the round is gone, belongs to another request, is not a voice round, or has
     * no sender yet.
     */
    public AudioRecorder.RecorderListener recorderCallback =
            new AudioRecorder.RecorderListener() {
                @Override
                public void onAudioData(
                        String requestId,
                        byte[] audioData,
                        int channels,
                        int sampleRate) {
                    if (currentRound != null
                            && requestId.equals(currentRound.requestId)
                            && currentRound.type.equals(SPEECH_QUERY_TYPE)
                            && streamSession.getSender() != null) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("msgType", SPEECH_QUERY_TYPE);
                            data.put(
                                    "region",
                                    TextUtils.isEmpty(agentInfo.region) ? "" : agentInfo.region);
                            data.put("requestId", requestId);
                            data.put("aiAgentId", agentInfo.agentId);
                            data.put("sessionId", sessionId);
                            data.put("isEnd", false);
                            data.put("format", "pcm");
                            data.put("sampleRate", sampleRate);
                            data.put("channels", channels);
                            data.put("bitDepth", 16);
                            data.put(
                                    "templateConfig",
                                    templateConfig != null ? templateConfig.toJsonString() : "{}");
                            data.put("userData", userData != null ? userData : "{}");

                            MessageFrame messageFrame = new MessageFrame(data,audioData);
                            byte[] messageByte = messageFrame.encode();

                            // false keeps the stream open; finishPushVoice sends the closing frame
                            // with true.
                            streamSession.getSender().sendByteData(messageByte, messageByte.length, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(String requestId, int errorCode, String errorMsg) {
                    // Recording errors are reported under the request id, while the round and its
                    // stream stay open.
                    Logger.e("onStreamRecorderError, requestId: "+requestId+", errorCode: "+errorCode+", errorMsg: "+errorMsg);

                    notifyError(
                            ErrorCode.VoiceMessageRecordFailed.ordinal(),
                            errorMsg,
                            requestId);
                }
            };
}
