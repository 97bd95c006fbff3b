/*
 * Streams raw PCM chunks to an AudioTrack. start builds and plays the track, write queues each
 * chunk on a single-thread executor that blocks until the track accepts it, and finish queues a
 * marker behind those writes that stops the player on the main thread. State moves only from Init
 * to Playing or Failed, then from Playing to Stopped, and every method checks it first, so a call
 * made in the wrong state does nothing. The listener hears each change on whichever thread made
 * it.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Plays PCM as it arrives on an AudioTrack in stream mode; the audio is written on a thread of its own
public class AudioPlayer {
    public enum SampleFormat { Int16, Float32 }

    public enum PlayerState { Init, Playing, Stopped, Failed }

    public interface PlayerListener {
        void onStateChanged(PlayerState state);
    }

    public volatile PlayerState state = PlayerState.Init;
    private final int sampleRate;
    private final int channels;
    private final SampleFormat format;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    private AudioTrack track;
    private ExecutorService writer;

    public AudioPlayer(Context context, int sampleRate, int channels, SampleFormat format) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.format = format;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Only the first start does anything; the state never returns to Init, so a stopped or
        // failed player needs a new instance.
        if (state != PlayerState.Init) {
            return;
        }
        int encoding = format == SampleFormat.Int16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_FLOAT;
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        try {
            int minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
            // AudioTrack reports an unsupported mix of rate, channels and encoding as a negative
            // error value; throwing here sends that case down the same failure path as a builder
            // error.
            if (minBuffer <= 0) {
                throw new IllegalArgumentException("unsupported audio format, rate " + sampleRate);
            }
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(minBuffer)
                    .build();
            track.play();
        } catch (RuntimeException e) {
            Logger.e("AudioPlayer start failed: " + e.getMessage());
            releaseTrack();
            setState(PlayerState.Failed);
            return;
        }
        // The executor exists only once the track is playing, which is why write and finish both
        // need the Playing check before using it.
        writer = Executors.newSingleThreadExecutor();
        setState(PlayerState.Playing);
    }

    public void write(byte[] data) {
        if (state != PlayerState.Playing) {
            return;
        }
        // The track is read into a local now because stop sets the field to null; the task checks
        // the state again so that a chunk queued before a stop is not written.
        AudioTrack target = track;
        writer.execute(() -> {
            if (state == PlayerState.Playing) {
                target.write(ByteBuffer.wrap(data), data.length, AudioTrack.WRITE_BLOCKING);
            }
        });
    }

    /** Stopped follows once everything written so far has reached the track. */
    public void finish() {
        if (state != PlayerState.Playing) {
            return;
        }
        // The executor runs its tasks in order, so this one runs only after every earlier write
        // has returned; it then moves to the main thread so that stop runs there, and does nothing
        // if the player was already stopped.
        writer.execute(() -> mainHandler.post(() -> {
            if (state == PlayerState.Playing) {
                stop();
            }
        }));
    }

    public void stop() {
        if (state != PlayerState.Playing) {
            return;
        }
        // shutdownNow discards queued chunks and interrupts the writer thread before the track is
        // released.
        writer.shutdownNow();
        releaseTrack();
        setState(PlayerState.Stopped);
    }

    private void releaseTrack() {
        if (track != null) {
            track.release();
            track = null;
        }
    }

    // The state is set before the listener hears it, so a listener that calls stop again finds
    // nothing to do.
    private void setState(PlayerState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }
}
