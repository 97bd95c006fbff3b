/*
 * Tests reading an answer aloud. A listener on every AudioTrack collects the bytes the engine
 * plays, so the audio can be compared with AgentService.speak for the same text. The tests check
 * the chosen voice and the Playing then Stopped states, and that stopping rejects the speech
 * stream with its reason. The last test covers refusals and shows that a TTS frame in an
 * unsupported format ends the round without playing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.AgentService;
import unnamed.AgentChatBase.ErrorCode;
import unnamed.AgentChatBase.PlaybackState;

/** Reading an answer aloud with a chosen voice. */
public class ReadAloudTest extends ChatTestCase {
    /**
     * Guarded by its own lock because the audio listener and the test may run on different
     * threads.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audio, format) -> {
        synchronized (played) {
            played.writeBytes(audio);
        }
    };

    /**
     * Added before each test and removed after, so listeners do not pile up across tests.
     */
    @Before
    public void plugSpeaker() {
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void unplugSpeaker() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void playsTheAgentsSpeechWithTheChosenVoice() {
        connect("agent-1");
        ChatMessage answer = chat("hi");
        // The second voice id, so a default voice would not pass the voice check below.
        String voice = manager.getVoiceIds().get(1);
        boolean[] started = {false};
        manager.startPlayMessage(answer, voice, new MessageListener() {
            public void onSuccess(ChatMessage message) {
                started[0] = true;
            }

            public void onError(ChatMessage message, ChatError error) {
                throw new AssertionError(error.message);
            }
        });
        await(() -> playback.contains(PlaybackState.Stopped));
        assertTrue(started[0]);
        assertEquals(Arrays.asList(PlaybackState.Playing, PlaybackState.Stopped), playback);
        assertEquals(voice, AgentService.lastVoiceId);
        synchronized (played) {
            // The played bytes equal the speech for the answer text, so the audio reaches the
            // track unchanged and complete.
            assertArrayEquals(AgentService.speak(answer.text), played.toByteArray());
        }
        // The playback round is cleared once the speech ends.
        assertNull(manager.currentRound);
    }

    @Test
    public void stopRejectsTheSpeech() {
        connect("agent-1");
        ChatMessage answer = chat("please read this rather long answer aloud");
        manager.startPlayMessage(answer, "voice-warm", null);
        await(() -> manager.isPlaying(answer.messageId));
        // Read while playing, because stopping clears currentRound.
        String streamId = manager.currentRound.streamId;

        manager.stopPlayMessage();
        idle(1000);
        assertFalse(manager.isPlaying(answer.messageId));
        // Exactly Playing then Stopped: stopping reports Stopped once, with no extra state.
        assertEquals(List.of(PlaybackState.Playing, PlaybackState.Stopped), playback);
        // Stopping rejects the TTS stream with the reason "stop play by user".
        assertEquals("stop play by user", AgentService.rejects.get(streamId));
    }

    @Test
    public void refusesEmptyTextAndDropsOtherFormats() throws Exception {
        // Refused before connecting, and the message names the failing call.
        manager.startPlayMessage(new ChatMessage("m-1", "text"), "voice-warm", null);
        idle(10);
        assertCode(ErrorCode.InvalidEngineState, lastError());
        assertTrue(lastError().message.startsWith("startPlayMessage failed"));

        connect("agent-1");
        // Empty text is refused with InvalidParam even while connected.
        manager.startPlayMessage(new ChatMessage("m-1", ""), "voice-warm", null);
        idle(10);
        assertCode(ErrorCode.InvalidParam, lastError());

        // Starts a TTS round directly and feeds it one frame marked mp3, with isEnd false. The
        // frame is dropped, the round is cleared and no playback state is reported.
        manager.startTtsRound(new ChatMessage("m-1", "text"), "tts-1");
        JSONObject mp3 = new JSONObject("{\"requestId\":\"tts-1\",\"format\":\"mp3\",\"sampleRate\":16000,"
                + "\"channels\":1,\"bitDepth\":16,\"isEnd\":false}");
        manager.handleTtsResponse(manager.new MessageFrame(mp3, new byte[] {1, 2}), "s-1");
        assertNull(manager.currentRound);
        assertTrue(playback.isEmpty());
    }
}
