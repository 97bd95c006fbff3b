/*
 * Tests recording a voice message. The microphone source installed before each test returns a
 * fixed level and counts every byte read. The tests use that count to wait for audio and to show
 * when recording stops. startPushVoice begins a round and streams audio to AgentService, and
 * finishPushVoice ends it. The user's message then carries the transcript and the agent answers
 * it. Cancelling or disconnecting must stop the reads and leave no message behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.AgentService;
import unnamed.AgentChatBase.ErrorCode;
import unnamed.AgentChatBase.MessageState;
import unnamed.AgentChatBase.MessageType;

/** Recording a voice message, its transcription and the answer to it. */
public class VoiceMessageTest extends ChatTestCase {
    /**
     * Total bytes handed to the recorder across all reads.
     */
    private final AtomicInteger recorded = new AtomicInteger();

    @Before
    public void feedMicrophone() {
        // A microphone that gives a steady level of a quarter of full scale, 20 ms per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Little-endian 16-bit samples with a low byte of 0 and a high byte of 0x20. The
                // bound i + 1 < offset + size leaves an odd last byte untouched.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = 0;
                    data[i + 1] = 0x20;
                }
                // Counts the full size requested, which the read also reports as delivered.
                recorded.addAndGet(size);
                return size;
            }
        });
    }

    @After
    public void unplug() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void transcribesAndAnswersAVoiceMessage() throws Exception {
        connect("agent-1");
        SendRequest request = new SendRequest(MessageType.Voice, null);
        assertTrue(manager.startPushVoice(request));
        // 6400 bytes is 200 ms of 16 kHz mono 16-bit audio (32000 bytes a second).
        await(() -> recorded.get() >= 6400);
        // Waits until at least one non-end audio frame for this request has reached the agent.
        await(() -> speechFrames(request.requestId) > 0);

        List<ChatMessage> finished = new ArrayList<>();
        manager.finishPushVoice(collectInto(finished));
        await(() -> agentMessage(request.requestId) != null && agentMessage(request.requestId).finished);
        // The expected transcript is computed from a buffer as long as everything recorded, so
        // every recorded byte must have been sent.
        String heard = AgentService.transcribe(quarterLevel(recorded.get()), 16000, 1);
        assertEquals(MessageState.Finished, finished.get(0).state);
        assertEquals(heard, finished.get(0).text);
        assertEquals("You said: " + heard, agentMessage(request.requestId).text);
    }

    @Test
    public void cancellingDropsTheVoiceMessage() {
        connect("agent-1");
        SendRequest request = new SendRequest(MessageType.Voice, null);
        manager.startPushVoice(request);
        await(() -> recorded.get() > 0);
        manager.cancelPushVoiceMessage();
        // Taken right after cancelling; the idle below must not add to it.
        int atCancel = recorded.get();
        idle(1000);
        assertEquals(atCancel, recorded.get());
        assertNull(manager.currentRound);
        // A cancelled recording reports no updates and adds no message to the dialogue list.
        assertTrue(updated.isEmpty());
        assertFalse(manager.dialogueList.stream().anyMatch(m -> m.messageId.equals(request.requestId)));

        // Cancelled before its stream exists, the push closes that stream and records nothing.
        manager.startPushVoice(new SendRequest(MessageType.Voice, null));
        manager.cancelPushVoiceMessage();
        idle(1000);
        assertEquals(atCancel, recorded.get());
        // No stream is left open after the early cancel.
        assertNull(manager.streamSession.getSender());
    }

    @Test
    public void disconnectingStopsTheRecording() throws Exception {
        connect("agent-1");
        manager.startPushVoice(new SendRequest(MessageType.Voice, null));
        await(() -> recorded.get() > 0);
        manager.disconnect(true);
        int atDisconnect = recorded.get();
        // A real sleep, since the looper does not drive the microphone reads; the count must not
        // grow after disconnect.
        Thread.sleep(200);
        assertEquals(atDisconnect, recorded.get());
    }

    @Test
    public void refusesTextAndAnUnconnectedEngine() {
        // Refused before connecting: returns false and reports InvalidEngineState.
        assertFalse(manager.startPushVoice(new SendRequest(MessageType.Voice, null)));
        idle(10);
        assertCode(ErrorCode.InvalidEngineState, lastError());

        connect("agent-1");
        // A text request cannot start a voice push even while connected.
        assertFalse(manager.startPushVoice(new SendRequest(MessageType.Text, "hi")));
    }

    /**
     * Counts queries for this request that are not the closing frame, that is, frames carrying
     * audio.
     */
    private static long speechFrames(String requestId) {
        return AgentService.received.stream()
                .filter(q -> requestId.equals(q.optString("requestId")) && !q.optBoolean("isEnd")).count();
    }

    /**
     * Builds samples like those the microphone source writes, for a given byte length, to feed the
     * same transcription.
     */
    private static byte[] quarterLevel(int length) {
        byte[] pcm = new byte[length];
        for (int i = 1; i < length; i += 2) {
            pcm[i] = 0x20;
        }
        return pcm;
    }
}
