/*
 * Microphone track that adds music and effect mixers, ear monitoring and local playback on top of
 * the local audio track. init binds the capture source, applies the config, registers this object
 * for captured frames and starts an AudioPlayer. Captured frames are forwarded to a native frame
 * observer, and mixed frames come back through OnMixedAudioFrameAvailable to the player. Each
 * mixer is created natively with the Java mixer as its listener, and the listener pointers stored
 * by the On…ListenerSet methods are passed back when that mixer is destroyed. Creating a mixer
 * replaces the previous one of that kind. destroy tears down the player, the source and both
 * mixers, then the native track.
 */
package com.qiniu.droid.rtc.track;

import android.media.AudioFormat;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMixer;
import com.qiniu.droid.rtc.QNAudioMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioCaptureSource;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.utils.AudioPlayer;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNAudioFrameListener, QNMicrophoneAudioTrack {
    /**
     * Current music mixer, or null; replaced by createAudioMusicMixer and cleared by
     * destroyMusicMixer.
     */
    private RTCAudioMusicMixer musicMixer;
    private RTCAudioEffectMixer effectMixer;
    /**
     * Zero until setNativeFrameObserver is called, and while it is zero captured frames are
     * dropped.
     */
    private long nativeFrameObserver;
    /**
     * Native listener pointers for each mixer, passed to the matching native destroy call and
     * zeroed after it.
     */
    private long nativeMusicMixerListener;
    private long nativeEffectMixerListener;

    private AudioPlayer audioPlayer;

    public MicrophoneAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    /**
     * Only stores the pointer; it is read when the effect mixer is destroyed.
     */
    public void OnNativeAudioEffectMixerListenerSet(long nativeListener) {
        Logger.d("MicrophoneAudioTrackImpl", "native_effect_listener : " + nativeListener);
        nativeEffectMixerListener = nativeListener;
    }

    public void OnNativeAudioMusicMixerListenerSet(long nativeListener) {
        Logger.d("MicrophoneAudioTrackImpl", "native_music_listener : " + nativeListener);
        nativeMusicMixerListener = nativeListener;
    }

    public void setNativeFrameObserver(long nativeFrameObserver) {
        this.nativeFrameObserver = nativeFrameObserver;
    }

    /**
     * Copies the frame into a byte array for the player's write call. With no player, for example
     * after destroy, the frame is ignored.
     */
    public void OnMixedAudioFrameAvailable(ByteBuffer data, int sampleCount, int chanCount, int sampleRate, int bytesPerSample) {
        if (audioPlayer != null) {
            byte[] buffer = new byte[sampleCount];
            data.get(buffer);
            audioPlayer.write(buffer, 0, sampleCount);
        }
    }

    public void init(AudioCaptureSource audioSource, QNMicrophoneAudioTrackConfig config) {
        // The source must be set before configureSource, which does nothing when the source is
        // null.
        super.setAudioSource(audioSource);
        configureSource(config);
        // Registers this track as the source's captured-frame listener, so onAudioFrameAvailable
        // receives each captured frame.
        audioSource.addCapturedFrameListener(this);
        // local playback of the mixed audio
        audioPlayer = new AudioPlayer();
        // The player format follows the source: mono output for one channel, stereo for any other
        // count, always 16-bit PCM. play is called only when init succeeds.
        if (audioPlayer.init(audioSource.getAudioFormat().getSampleRate(),
                audioSource.getAudioFormat().getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT)) {
            audioPlayer.play();
        }
    }

    @Override
    public QNAudioMixer createAudioMixer(String path, QNAudioMixerListener listener) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "music_path", path == null ? "" : path);
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CreateAudioMixer, jsonObject.toString()));

        // The event is always reported. A null path then returns null; otherwise creation is
        // delegated to QNInnerClassUtil.
        return path == null ? null : QNInnerClassUtil.innerCreateAudioMixer(path, listener);
    }

    @Override
    public QNAudioMusicMixer createAudioMusicMixer(String path, QNAudioMusicMixerListener listener) {
        if (!isValid()) {
            return null;
        }
        // Destroys any previous music mixer first, so at most one is attached to the native track.
        destroyMusicMixer();
        musicMixer = new RTCAudioMusicMixer(listener);
        // The Java mixer is passed as the native listener, so native callbacks reach its on
        // methods, which post them to the main thread.
        long nativeMusicMixer = nativeCreateAudioMusicMixer(getNativeTrack(), path, musicMixer);
        // If native creation returns 0, the mixer is still returned, but each call on it logs an
        // error and returns its default.
        musicMixer.setNativeHandle(nativeMusicMixer);
        return musicMixer;
    }

    @Override
    public QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        if (!isValid()) {
            return null;
        }
        // Keeps one effect mixer per track by destroying any previous one first.
        destroyEffectMixer();
        effectMixer = new RTCAudioEffectMixer(listener);
        // The Java mixer is the native listener here too.
        long nativeEffectMixer = nativeCreateAudioEffectMixer(getNativeTrack(), effectMixer);
        effectMixer.setNativeHandle(nativeEffectMixer);
        return effectMixer;
    }

    @Override
    public void setEarMonitorEnabled(boolean enabled) {
        // On an invalid track the call is silently ignored, and isEarMonitorEnabled reports false.
        if (isValid()) {
            nativeSetEarMonitorEnabled(getNativeTrack(), enabled);
        }
    }

    @Override
    public boolean isEarMonitorEnabled() {
        if (isValid()) {
            return nativeIsEarMonitorEnabled(getNativeTrack());
        } else {
            return false;
        }
    }

    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        // The listener is forwarded only when a source exists, but the event is reported either
        // way.
        if (audioSource != null) {
            audioSource.setMicrophoneEventListener(listener);
        }

        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener, jsonObject.toString()));
    }

    @Override
    public void setPlayingVolume(float gain) {
        // Changes only the local player's volume; it does nothing before init or after destroy.
        if (audioPlayer != null) {
            audioPlayer.setVolume(gain);
        }
    }

    @Override
    public void destroy() {
        // Nulling the player after release makes setPlayingVolume and mixed-frame playback do
        // nothing afterwards.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (audioSource != null) {
            audioSource.release();
        }
        // The mixers are destroyed before super.destroy, while the track is still valid, because
        // both helpers check isValid and skip otherwise.
        destroyEffectMixer();
        destroyMusicMixer();
        super.destroy();
    }

    private void configureSource(QNMicrophoneAudioTrackConfig config) {
        if (audioSource != null) {
            // Local mixing is turned off, and the sample rate and channel count come from the
            // config's audio quality.
            audioSource.setLocalMixingEnabled(false);
            audioSource.setSampleRateAndChannels(config.getAudioQuality().getSampleRate(), config.getAudioQuality().getChannelCount());
            audioSource.setCommunicationModeOn(config.isCommunicationModeOn());
        }
    }

    private void destroyMusicMixer() {
        if (isValid()) {
            if (musicMixer != null) {
                // The handle is read before release because release zeroes it.
                long nativeMixer = musicMixer.getNativeHandle();
                nativeDestroyAudioMusicMixer(getNativeTrack(), nativeMixer, nativeMusicMixerListener);
                nativeMusicMixerListener = 0L;
                musicMixer.release();
                musicMixer = null;
            }
        }
    }

    private void destroyEffectMixer() {
        if (isValid()) {
            if (effectMixer != null) {
                long nativeMixer = effectMixer.getNativeHandle();
                // The Java mixer is released first, which destroys its native effects. The native
                // mixer is then destroyed using the saved handle.
                effectMixer.release();
                effectMixer = null;
                nativeDestroyAudioEffectMixer(getNativeTrack(), nativeMixer, nativeEffectMixerListener);
                nativeEffectMixerListener = 0L;
            }
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer data, int sampleCount, int chanCount, int sampleRate, int samplePerChannel) {
        // Frames that arrive before setNativeFrameObserver, or while it is zero, are not
        // forwarded.
        if (nativeFrameObserver != 0) {
            nativeOnAudioFrameCaptured(nativeFrameObserver, data, sampleCount, chanCount, sampleRate, samplePerChannel);
        }
    }

    private static native void nativeOnAudioFrameCaptured(long nativeFrameObserver, ByteBuffer data, int sampleCount,
                                                          int chanCount, int sampleRate, int samplePerChannel);

    private static native long nativeCreateAudioMusicMixer(long nativeMicrophoneAudioTrack, String path, QNAudioMusicMixerListener listener);

    private static native void nativeDestroyAudioMusicMixer(long nativeMicrophoneAudioTrack, long nativeMixer, long mixerListener);

    private static native long nativeCreateAudioEffectMixer(long nativeMicrophoneAudioTrack, QNAudioEffectMixerListener listener);

    private static native void nativeDestroyAudioEffectMixer(long nativeMicrophoneAudioTrack, long nativeMixer, long mixerListener);

    private static native void nativeSetEarMonitorEnabled(long nativeMicrophoneAudioTrack, boolean enabled);

    private static native boolean nativeIsEarMonitorEnabled(long nativeMicrophoneAudioTrack);
}
