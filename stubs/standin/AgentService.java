// Stand-in for the AI agent service behind the IM SDK stand-in (see README): a plain replacement
// that answers from what it gets. It serves every agent id that starts with "agent"; a query to any
// other id gets an Error frame (or reply) with code AgentNotFound. Its dialogues live on across
// logins, as on a server. It runs on the main looper, as the IM stand-in calls it.
package standin;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.ImMessageManager;
import com.aliyun.im.common.Error;
import com.aliyun.im.interaction.ImAttachment;
import com.aliyun.im.interaction.ImSdkListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AgentService {
    public static final List<String> VOICE_IDS = Arrays.asList("voice-warm", "voice-clear");
    public static final long CHUNK_DELAY_MS = 50;
    private static final int TTS_RATE = 16000;
    private static final int TTS_FRAME_BYTES = 32000;

    /** Every query the agent received, in order. */
    public static final List<JSONObject> received = new ArrayList<>();
    /** The reasons of the rejects that stopped one of its streams, by stream id. */
    public static final Map<String, String> rejects = new HashMap<>();
    /** The voice asked for by the last read-aloud query. */
    public static String lastVoiceId;

    private static final Map<String, List<JSONObject>> dialogues = new HashMap<>();
    private static final Map<String, ByteArrayOutputStream> speech = new HashMap<>();
    private static final Set<String> streams = new HashSet<>();
    private static final Set<String> openStreams = new HashSet<>();
    private static int nextId;

    private AgentService() {
    }

    public static boolean serves(String agentId) {
        return agentId != null && agentId.startsWith("agent");
    }

    /** A frame of a user's stream to agentId; the last one is answered. */
    public static void onStreamFrame(String agentId, String userStreamId, byte[] data,
                                     List<ImAttachment> attachments, boolean isEnd) {
        JSONObject query = jsonOf(data);
        if (query == null) {
            return;
        }
        received.add(query);
        String requestId = query.optString("requestId");
        String type = query.optString("msgType");
        if (type.equals("SpeechQuery")) {
            speech.computeIfAbsent(userStreamId, k -> new ByteArrayOutputStream()).writeBytes(payloadOf(data));
        }
        if (!isEnd) {
            return;
        }
        String streamId = openStream();
        if (!serves(agentId)) {
            send(agentId, streamId, frame(json("msgType", "Error", "requestId", requestId,
                    "code", "AgentNotFound", "message", "no agent " + agentId), null));
            endStream(streamId);
        } else if (type.equals("TextQuery")) {
            answer(agentId, query, query.optString("text"), attachments, streamId);
        } else if (type.equals("SpeechQuery")) {
            ByteArrayOutputStream audio = speech.remove(userStreamId);
            String text = transcribe(audio == null ? new byte[0] : audio.toByteArray(),
                    query.optInt("sampleRate", 16000), query.optInt("channels", 1));
            send(agentId, streamId, frame(json("msgType", "SpeechTranscription", "requestId", requestId,
                    "text", text, "isEnd", true), null));
            answer(agentId, query, text, attachments, streamId);
        } else if (type.equals("TTSQuery")) {
            JSONObject template = jsonOrEmpty(query.optString("templateConfig"));
            JSONObject messageChat = template.optJSONObject("messageChat");
            lastVoiceId = messageChat == null ? null : messageChat.optString("voiceId", null);
            readAloud(agentId, requestId, query.optString("text"), streamId);
        }
    }

    /** The user cancelled a stream: what it carried is dropped. */
    public static void onStreamCancelled(String userStreamId) {
        speech.remove(userStreamId);
    }

    /** Stops one of the agent's streams. An ended one is accepted quietly; an unknown id is refused. */
    public static boolean reject(String streamId, int code, String reason) {
        if (openStreams.contains(streamId)) {
            rejects.put(streamId, reason);
            openStreams.remove(streamId);
            messages().deliverStreamEnd(streamId, code, reason);
        }
        return streams.contains(streamId);
    }

    /** A forwarded custom message to agentId; returns the reply's JSON text. */
    public static String onCustomMessage(String agentId, String data) {
        JSONObject query = jsonOrEmpty(data);
        received.add(query);
        String type = query.optString("msgType");
        List<JSONObject> history = dialogues.computeIfAbsent(query.optString("sessionId"), k -> new ArrayList<>());
        if (!serves(agentId)) {
            return json("code", "AgentNotFound", "message", "no agent " + agentId).toString();
        } else if (type.equals("DescribeAIAgent")) {
            JSONObject template = json("messageChat", json("voiceIdList", new JSONArray(VOICE_IDS)));
            return json("code", "Success", "templateConfig", template.toString()).toString();
        } else if (type.equals("ListAIAgentDialogues")) {
            long start = query.optLong("startTime");
            long end = query.optLong("endTime") > 0 ? query.optLong("endTime") : Long.MAX_VALUE;
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject dialogue : history) {
                long time = dialogue.optLong("time");
                if (time >= start && time <= end) {
                    found.add(dialogue);
                }
            }
            if ("desc".equals(query.optString("order"))) {
                Collections.reverse(found);
            }
            int size = Math.max(query.optInt("pageSize", 20), 1);
            int from = Math.min(Math.max(query.optInt("pageNumber", 1) - 1, 0) * size, found.size());
            JSONArray page = new JSONArray(found.subList(from, Math.min(from + size, found.size())));
            return json("code", "Success", "dialogues", page).toString();
        } else if (type.equals("DeleteAIAgentDialogue")) {
            String dialogueId = query.optString("dialogueId");
            String nodeId = query.optString("nodeId", null);
            boolean removed = history.removeIf(d -> d.optString("dialogueId").equals(dialogueId)
                    && (nodeId == null || nodeId.equals(d.optString("nodeId", null))));
            return removed ? json("code", "Success").toString()
                    : json("code", "DialogueNotFound", "message", "no dialogue " + dialogueId).toString();
        }
        return json("code", "UnsupportedMessage", "message", "unknown msgType " + type).toString();
    }

    // Server-side API: what the service pushes to the logged-in user, each on the main looper.

    public static void pushCustomMessage(String text) {
        AliVCIMEngine.post(() -> messages().deliverC2cMessage(
                json("msgType", "CustomMessage", "data", json("text", text)).toString()), 0);
    }

    /** dialogue as the agent stores it: requestId, dialogueId, source ("user" or "agent"), text, time. */
    public static void pushSubtitle(JSONObject dialogue) {
        AliVCIMEngine.post(() -> messages().deliverC2cMessage(
                json("msgType", "Subtitle", "data", dialogue).toString()), 0);
    }

    public static void pushError(String agentId, String requestId, String code, String message) {
        String streamId = openStream();
        AliVCIMEngine.post(() -> {
            send(agentId, streamId, frame(json("msgType", "Error", "requestId", requestId,
                    "code", code, "message", message), null));
            endStream(streamId);
        }, 0);
    }

    /** Ends the user's login and tells the client why (2: by the system, 4: replaced by another login). */
    public static void kick(int code) {
        AliVCIMEngine.post(() -> {
            AliVCIMEngine.instance().logout(null);
            for (ImSdkListener listener : AliVCIMEngine.instance().sdkListeners) {
                listener.i0(code);
            }
        }, 0);
    }

    public static void failConnection(int code, String message) {
        AliVCIMEngine.post(() -> {
            for (ImSdkListener listener : AliVCIMEngine.instance().sdkListeners) {
                listener.e0(new Error(code, message));
            }
        }, 0);
    }

    /** The login token expires: the client is asked for a new one, which the service then holds. */
    public static void expireToken() {
        AliVCIMEngine.post(() -> {
            for (ImSdkListener listener : AliVCIMEngine.instance().sdkListeners) {
                listener.v0(auth -> AliVCIMEngine.instance().setAuth(auth.get()));
            }
        }, 0);
    }

    /** The PCM the agent reads text aloud with: 0.1 s of a tone for each character, 16 kHz mono 16-bit. */
    public static byte[] speak(String text) {
        int perChar = TTS_RATE / 10;
        ByteBuffer pcm = ByteBuffer.allocate(text.length() * perChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (char c : text.toCharArray()) {
            double frequency = 220 + (c % 40) * 15;
            for (int i = 0; i < perChar; i++) {
                pcm.putShort((short) (6000 * Math.sin(2 * Math.PI * frequency * i / TTS_RATE)));
            }
        }
        return pcm.array();
    }

    /** What the agent makes of the audio: its length and loudness (it is no speech recogniser). */
    public static String transcribe(byte[] pcm, int sampleRate, int channels) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        while (samples.remaining() >= 2) {
            peak = Math.max(peak, Math.abs((int) samples.getShort()));
        }
        double seconds = pcm.length / (2.0 * sampleRate * channels);
        return String.format(Locale.ROOT, "voice message of %.2f seconds, peak level %d%%",
                seconds, peak * 100 / 32768);
    }

    private static void answer(String agentId, JSONObject query, String text, List<ImAttachment> attachments,
                               String streamId) {
        String requestId = query.optString("requestId");
        List<JSONObject> history = dialogues.computeIfAbsent(query.optString("sessionId"), k -> new ArrayList<>());
        long userTime = System.currentTimeMillis();
        String userDialogueId = "dialogue-" + (++nextId);
        String agentDialogueId = "dialogue-" + (++nextId);
        history.add(json("requestId", requestId, "dialogueId", userDialogueId, "source", "user",
                "text", text, "time", userTime));
        StringBuilder reply = new StringBuilder("You said: ").append(text);
        if (!attachments.isEmpty()) {
            List<String> names = new ArrayList<>();
            attachments.forEach(a -> names.add(a.name));
            reply.append(" (received ").append(String.join(", ", names)).append(')');
        }
        String[] pieces = reply.toString().split("(?<= )");
        for (int i = 0; i < pieces.length; i++) {
            boolean last = i == pieces.length - 1;
            String piece = pieces[i];
            AliVCIMEngine.post(() -> {
                if (!openStreams.contains(streamId)) {
                    return;
                }
                send(agentId, streamId, frame(json("msgType", "TextResponse", "requestId", requestId,
                        "userDialogueId", userDialogueId, "userTime", userTime,
                        "agentDialogueId", agentDialogueId, "text", piece, "isEnd", last), null));
                if (last) {
                    history.add(json("requestId", requestId, "dialogueId", agentDialogueId, "source", "agent",
                            "text", reply.toString(), "time", userTime + 1));
                    endStream(streamId);
                }
            }, i * CHUNK_DELAY_MS);
        }
    }

    private static void readAloud(String agentId, String requestId, String text, String streamId) {
        byte[] pcm = speak(text);
        int frames = Math.max(1, (pcm.length + TTS_FRAME_BYTES - 1) / TTS_FRAME_BYTES);
        for (int i = 0; i < frames; i++) {
            boolean last = i == frames - 1;
            byte[] payload = Arrays.copyOfRange(pcm, i * TTS_FRAME_BYTES, Math.min(pcm.length, (i + 1) * TTS_FRAME_BYTES));
            AliVCIMEngine.post(() -> {
                if (!openStreams.contains(streamId)) {
                    return;
                }
                send(agentId, streamId, frame(json("msgType", "TTSResponse", "requestId", requestId,
                        "format", "pcm", "sampleRate", TTS_RATE, "channels", 1, "bitDepth", 16,
                        "isEnd", last), payload));
                if (last) {
                    endStream(streamId);
                }
            }, i * CHUNK_DELAY_MS);
        }
    }

    private static ImMessageManager messages() {
        return AliVCIMEngine.instance().getMessageManager();
    }

    private static String openStream() {
        String streamId = "agent-stream-" + (++nextId);
        streams.add(streamId);
        openStreams.add(streamId);
        return streamId;
    }

    private static void endStream(String streamId) {
        if (openStreams.remove(streamId)) {
            messages().deliverStreamEnd(streamId, 0, "");
        }
    }

    private static void send(String agentId, String streamId, byte[] frame) {
        messages().deliverStreamFrame(agentId, streamId, frame);
    }

    // Frame layout: "AIAB", 2-byte big-endian JSON length, JSON, 2-byte big-endian payload length, payload
    private static byte[] frame(JSONObject json, byte[] payload) {
        byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
        int payloadLength = payload == null ? 0 : payload.length;
        ByteBuffer frame = ByteBuffer.allocate(8 + text.length + payloadLength);
        frame.put("AIAB".getBytes(StandardCharsets.US_ASCII)).putShort((short) text.length).put(text);
        frame.putShort((short) payloadLength);
        if (payload != null) {
            frame.put(payload);
        }
        return frame.array();
    }

    private static JSONObject jsonOf(byte[] frame) {
        if (frame.length < 6 || !new String(frame, 0, 4, StandardCharsets.US_ASCII).equals("AIAB")) {
            return null;
        }
        int length = ByteBuffer.wrap(frame).getShort(4) & 0xFFFF;
        try {
            return new JSONObject(new String(frame, 6, length, StandardCharsets.UTF_8));
        } catch (JSONException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static byte[] payloadOf(byte[] frame) {
        int at = 6 + (ByteBuffer.wrap(frame).getShort(4) & 0xFFFF);
        if (frame.length < at + 2) {
            return new byte[0];
        }
        int length = ByteBuffer.wrap(frame).getShort(at) & 0xFFFF;
        return Arrays.copyOfRange(frame, at + 2, Math.min(frame.length, at + 2 + length));
    }

    private static JSONObject jsonOrEmpty(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
