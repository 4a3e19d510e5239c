/*
 * Configuration is read when the first captured-frame listener starts recording, so the format and
 * communication mode must be set before that. Volume is read for every sample and may change at
 * any time. Errors from starting or reading the recorder are stored and passed to the microphone
 * listener, including one set later. release only ends the capture thread; both listener lists
 * stay as they are.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the microphone with an AudioRecord on its own thread, from the first captured-frame
 * listener until release(). Each 10 ms frame of 16-bit PCM is scaled by the volume, measured, and
 * handed to the captured-frame listeners, then to the audio frame listeners.
 */
public class AudioCaptureSource {
    private static final String TAG = "AudioCaptureSource";

    /**
     * For each frame, captured-frame listeners are called before audio frame listeners. The
     * copy-on-write lists let listeners be added while the capture thread iterates over them.
     */
    private final List<QNAudioFrameListener> capturedFrameListeners = new CopyOnWriteArrayList<>();
    private final List<QNAudioFrameListener> audioFrameListeners = new CopyOnWriteArrayList<>();
    private QNMicrophoneEventListener microphoneEventListener;
    /**
     * errorCode and errorDescription hold the latest failure, guarded by this object's lock, so a
     * listener set later still hears it.
     */
    private int errorCode;
    private String errorDescription;
    /**
     * Gain applied to every sample. It is volatile because the capture thread reads it while the
     * app sets it.
     */
    private volatile double volume = 1.0;
    /**
     * Written by the capture thread after each frame and read from any thread through
     * getVolumeLevel.
     */
    private volatile float volumeLevel;
    private boolean localMixingEnabled;
    private boolean communicationModeOn;
    /**
     * Defaults to 48 kHz mono. It is replaced whole, never changed in place, so a reader always
     * sees a matching rate and channel count.
     */
    private Format audioFormat = new Format(48000, 1);
    /**
     * Stays null after a failed start, so the next added listener tries again. Once set it is
     * never cleared, so recording starts at most once for this object.
     */
    private volatile Thread captureThread;
    /**
     * Cleared by release; the loop ends after its current read returns.
     */
    private volatile boolean capturing;

    public static class Format {
        private final int sampleRate;
        private final int channels;

        Format(int sampleRate, int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannels() {
            return channels;
        }
    }

    public void setLocalMixingEnabled(boolean enabled) {
        localMixingEnabled = enabled;
    }

    public void setSampleRateAndChannels(int sampleRate, int channels) {
        audioFormat = new Format(sampleRate, channels);
    }

    public void setCommunicationModeOn(boolean on) {
        communicationModeOn = on;
    }

    public Format getAudioFormat() {
        return audioFormat;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    /**
     * @return the peak of the latest frame, 0..1
     */
    public float getVolumeLevel() {
        return volumeLevel;
    }

    /**
     * A failure that came before the listener is told to it at once.
     */
    public synchronized void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        microphoneEventListener = listener;
        if (listener != null && errorDescription != null) {
            listener.onError(errorCode, errorDescription);
        }
    }

    public void addCapturedFrameListener(QNAudioFrameListener listener) {
        capturedFrameListeners.add(listener);
        // Only the first successful call starts recording; later calls just add the listener.
        startCapture();
    }

    public void addAudioFrameListener(QNAudioFrameListener listener) {
        audioFrameListeners.add(listener);
    }

    public void removeAudioFrameListener(QNAudioFrameListener listener) {
        audioFrameListeners.remove(listener);
    }

    /**
     * Stops the capture thread, which stops and frees the recorder.
     */
    public void release() {
        // The loop sees this after its current read; join then waits until the recorder has been
        // stopped and released.
        capturing = false;
        Thread thread = captureThread;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the capture thread may still be
                // running at this point.
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized void startCapture() {
        if (captureThread != null) {
            return;
        }
        // Any channel count other than 1 records in stereo.
        int channelConfig = audioFormat.getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        AudioRecord audioRecord = null;
        try {
            // Communication mode selects the VOICE_COMMUNICATION source, which lets the platform
            // apply voice processing such as echo cancellation; otherwise the plain MIC source is
            // used. The buffer is twice the platform minimum.
            audioRecord = new AudioRecord(communicationModeOn ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                    audioFormat.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    2 * AudioRecord.getMinBufferSize(audioFormat.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT));
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            if (audioRecord != null) {
                audioRecord.release();
            }
            onError(AudioRecord.ERROR, "recording cannot start: " + e.getMessage());
            return;
        }
        // An effectively final copy, so the lambda can capture it.
        AudioRecord record = audioRecord;
        // Set before the thread starts, so its loop does not exit at once.
        capturing = true;
        captureThread = new Thread(() -> capture(record), TAG);
        captureThread.start();
    }

    private void capture(AudioRecord audioRecord) {
        Format format = audioFormat;
        // Holds one 10 ms frame: at 48000 Hz mono that is 48000 / 100 * 1 * 2 = 960 bytes, or 480
        // samples. Native order matches the order in which read writes the samples, so
        // asShortBuffer sees them correctly.
        ByteBuffer buffer = ByteBuffer.allocateDirect(format.getSampleRate() / 100 * format.getChannels() * 2).order(ByteOrder.nativeOrder());
        while (capturing) {
            // Blocks for up to one frame and returns the number of bytes read, or a negative error
            // code.
            int bytes = audioRecord.read(buffer, buffer.capacity());
            if (bytes < 0) {
                // A negative count is an AudioRecord error code; it is reported as is and ends
                // capture.
                onError(bytes, "reading the microphone failed");
                break;
            }
            if (bytes > 0) {
                // Two bytes per 16-bit sample, so a full 960-byte frame gives 480 samples across
                // all channels.
                onFrame(buffer, bytes / 2, format);
            }
        }
        // The recorder is stopped and freed on this thread, whether the loop ended through release
        // or through a read error.
        audioRecord.stop();
        audioRecord.release();
    }

    private void onFrame(ByteBuffer buffer, int sampleCount, Format format) {
        // read leaves the buffer's position unchanged, so indexes 0 to sampleCount-1 cover the
        // frame just read. Writes through this view change the bytes that listeners receive.
        ShortBuffer samples = buffer.asShortBuffer();
        int peak = 0;
        for (int i = 0; i < sampleCount; i++) {
            // Scales, then clamps to 16 bits instead of wrapping: at volume 2, 1000 becomes 2000,
            // and -20000 becomes -32768 rather than -40000.
            int sample = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples.get(i) * volume));
            samples.put(i, (short) sample);
            peak = Math.max(peak, Math.abs(sample));
        }
        // Peak over full scale: a peak of 3000 gives about 0.0916, and a clipped -32768 gives 1.0.
        volumeLevel = peak / 32768f;
        // Samples are interleaved, so 960 stereo samples give 480 per channel.
        int samplesPerChannel = sampleCount / format.getChannels();
        // Listeners run on the capture thread and delay the next read. They all share one buffer,
        // so a change made by one is seen by those called after it.
        for (QNAudioFrameListener listener : capturedFrameListeners) {
            listener.onAudioFrameAvailable(buffer, sampleCount, format.getChannels(), format.getSampleRate(), samplesPerChannel);
        }
        for (QNAudioFrameListener listener : audioFrameListeners) {
            listener.onAudioFrameAvailable(buffer, sampleCount, format.getChannels(), format.getSampleRate(), samplesPerChannel);
        }
    }

    /**
     * Synchronized with setMicrophoneEventListener. A failure is either stored before the listener
     * is set and replayed there, or reported here; it cannot fall between the two.
     */
    private synchronized void onError(int code, String description) {
        Logger.e(TAG, description);
        errorCode = code;
        errorDescription = description;
        if (microphoneEventListener != null) {
            microphoneEventListener.onError(code, description);
        }
    }
}
