/*
 * Captures microphone audio as 16-bit PCM. start opens and starts an AudioRecord, then launches a
 * thread that reads fixed 20 ms chunks and passes a copy of each to the listener, together with
 * this recorder's request id, channels and rate. stop clears the running flag, waits for that
 * thread, then releases the record; read failures and start failures both reach the listener's
 * onError.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/// Records 16-bit PCM from the microphone and hands it on in chunks of about 20 ms, read on a thread of its own
public class AudioRecorder {
    public interface RecorderListener {
        void onAudioData(String requestId, byte[] audioData, int channels, int sampleRate);

        void onError(String requestId, int errorCode, String errorMsg);
    }

    private final int sampleRate;
    private final int channels;
    private final String requestId;
    private RecorderListener listener;
    private AudioRecord record;
    private Thread thread;
    private volatile boolean running;

    public AudioRecorder(Context context, int sampleRate, int channels, String requestId) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.requestId = requestId;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void start() {
        if (running) {
            return;
        }
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // 20 ms of 16-bit audio is sampleRate / 50 frames times channels times 2 bytes: 16000 Hz
        // mono gives 320 × 1 × 2 = 640 bytes, and the integer division rounds down for rates not
        // divisible by 50.
        int chunkSize = sampleRate / 50 * channels * 2;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, chunkSize * 4));
            // AudioRecord can be left uninitialized by bad parameters instead of throwing, so that
            // state is turned into the same failure path.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord is not initialized");
            }
            record.startRecording();
        } catch (RuntimeException e) {
            releaseRecord();
            // A failed start reaches the listener with code -1, and running stays false, so a
            // later start can try again.
            reportError(-1, "AudioRecorder start failed: " + e.getMessage());
            return;
        }
        running = true;
        thread = new Thread(() -> readLoop(chunkSize), "AudioRecorder-" + requestId);
        thread.start();
    }

    private void readLoop(int chunkSize) {
        byte[] buffer = new byte[chunkSize];
        while (running) {
            int read = record.read(buffer, 0, chunkSize);
            // A negative read is an AudioRecord error value; it ends the loop and is passed on
            // unchanged as the error code.
            if (read < 0) {
                running = false;
                reportError(read, "AudioRecord read failed: " + read);
            } else if (read > 0 && listener != null) {
                // The buffer is reused by the next read, so each delivery gets its own copy,
                // trimmed to the bytes actually read.
                listener.onAudioData(requestId, Arrays.copyOf(buffer, read), channels, sampleRate);
            }
        }
    }

    /** Returns once the reading thread has handed on its last chunk. */
    public void stop() {
        running = false;
        // A thread that joins itself would wait forever, so a stop called from the listener on the
        // reading thread only clears the flag and lets the loop end after the current chunk.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
        releaseRecord();
    }

    private void releaseRecord() {
        if (record != null) {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
            record = null;
        }
    }

    private void reportError(int code, String message) {
        if (listener != null) {
            listener.onError(requestId, code, message);
        }
    }
}
