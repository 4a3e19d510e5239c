package com.qiniu.droid.rtc.track;

import android.media.AudioRecord;

import com.qiniu.droid.rtc.QNAudioQuality;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.core.StandInEngine;
import com.qiniu.droid.rtc.renderer.audio.AudioCaptureSource;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The microphone of the tests and the example: Robolectric's AudioRecord reads the frames that
 * feed() hands it, one at a time.
 */
public final class Microphone {
    /**
     * Robolectric's source provider is static, so this state is shared by every test and reset in
     * track().
     */
    private static final BlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
    private static final Semaphore passedOn = new Semaphore(0);
    private static boolean delivered;
    public static AudioRecord record;

    /**
     * A microphone track of the engine's stand-in, set up as the engine does.
     */
    public static MicrophoneAudioTrackImpl track(int sampleRate, int channels) {
        frames.clear();
        passedOn.drainPermits();
        delivered = false;
        // Robolectric asks for a source at every read.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Kept so tests can check the format the track opened the recorder with.
                record = audioRecord;
                // The capture thread reads again once it has passed the last frame on.
                if (delivered) {
                    passedOn.release();
                }
                short[] frame = null;
                try {
                    // The timeout makes an empty queue return 0 bytes so the capture thread keeps
                    // looping instead of blocking.
                    frame = frames.poll(10, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                }
                delivered = frame != null;
                if (frame == null) {
                    return 0;
                }
                buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(frame);
                // The size is in bytes, 2 per 16-bit sample: two samples give 4.
                return frame.length * 2;
            }
        });
        MicrophoneAudioTrackImpl track = StandInEngine.createTrack(MicrophoneAudioTrackImpl.class, "alice", "microphone", false);
        track.init(new AudioCaptureSource(), new QNMicrophoneAudioTrackConfig(new QNAudioQuality(sampleRate, channels), true));
        return track;
    }

    /**
     * Hands the frame to the microphone and waits until the capture source has passed it on.
     */
    public static void feed(short... samples) throws InterruptedException {
        frames.put(samples);
        // A stuck capture fails the test after 5 seconds instead of hanging it.
        if (!passedOn.tryAcquire(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the frame was not captured");
        }
    }
}
